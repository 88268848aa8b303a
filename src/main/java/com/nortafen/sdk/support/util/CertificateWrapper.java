/*
 * Wraps a certificate so that its hex form is built only when Dispatcher calls text(), with every
 * field rendered as tag, length and value.
 */
package com.nortafen.sdk.support.util;

import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate;

/**
 * A certificate as a trace message.
 */
public class CertificateWrapper implements Dispatcher.Message {

    private final UniKeyCertificate certificate;

    public CertificateWrapper(UniKeyCertificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String text() {
        return "Certificate: " + ByteUtil.bytesToHex(certificate.asByteArray());
    }
}
