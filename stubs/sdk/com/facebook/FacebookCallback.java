// Stand-in for the Facebook SDK's FacebookCallback (not served by any registry here): how a login or share ends.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    /** The user backed out. */
    void onCancel();

    void onError(FacebookException error);
}
