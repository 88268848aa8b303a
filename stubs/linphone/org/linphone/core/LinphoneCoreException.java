// Stand-in for the Linphone SIP library (not served): its error.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) { super(message); }
}
