// Stand-in for the Facebook SDK's CallbackManager (not served by any registry here): routes activity results to the registered login callback.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /**
     * Hands an activity result to the callback registered for its request code. Returns false
     * when the result is not a Facebook one (or nothing is registered for it).
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
