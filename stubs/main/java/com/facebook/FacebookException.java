// Stand-in for the Facebook Android SDK 4.x: an error from the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
