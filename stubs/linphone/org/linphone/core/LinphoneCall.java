// Stand-in for the Linphone SIP library (not served): a call and the states it goes through.
package org.linphone.core;

public class LinphoneCall {
    public enum State { OutgoingInit, Connected, StreamsRunning, Error, CallEnd, CallReleased }

    private final LinphoneAddress to;

    LinphoneCall(LinphoneAddress to) { this.to = to; }

    @Override
    public String toString() { return "call to " + to; }
}
