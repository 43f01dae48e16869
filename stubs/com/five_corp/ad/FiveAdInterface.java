// Stand-in for the Five ad SDK's ad interface (not served).
package com.five_corp.ad;

public interface FiveAdInterface {
}
