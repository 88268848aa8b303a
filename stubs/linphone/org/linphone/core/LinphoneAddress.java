// Stand-in for the Linphone SIP library (not served): a SIP address with display name and transport.
package org.linphone.core;

public class LinphoneAddress {
    public enum TransportType { LinphoneTransportUdp, LinphoneTransportTcp }

    private final String uri;
    private String displayName;
    private TransportType transport = TransportType.LinphoneTransportUdp;

    LinphoneAddress(String uri) { this.uri = uri; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public void setTransport(TransportType transport) { this.transport = transport; }

    @Override
    public String toString() { return uri + ";transport=" + transport; }
}
