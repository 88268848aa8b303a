// Stand-in for the Linphone SIP library (not served): a codec the core can enable or disable.
package org.linphone.core;

public class PayloadType {
    private final String mime;
    boolean enabled = true;

    PayloadType(String mime) { this.mime = mime; }

    public String getMime() { return mime; }
}
