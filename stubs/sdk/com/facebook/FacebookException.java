// Stand-in for the Facebook SDK's FacebookException (not served by any registry here): a failed login or share.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
