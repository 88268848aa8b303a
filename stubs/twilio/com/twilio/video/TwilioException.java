// Stand-in for the Twilio Video SDK (not served): its error.
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(String message) { super(message); }
}
