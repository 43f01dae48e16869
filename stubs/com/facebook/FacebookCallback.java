// Stand-in for the Facebook SDK's login callback (facebook-common; the sign-in service can't be
// reached here, see LoginManager).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
