// Stand-in for Facebook Audience Network's ad (not served in a form that runs here, see README).
package com.facebook.ads;

public interface Ad {
}
