// Stand-in for the Linphone SIP library (not served): makes the core and takes the log handler.
package org.linphone.core;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();
    LinphoneLogHandler logHandler;

    public static LinphoneCoreFactory instance() { return INSTANCE; }

    public void setLogHandler(LinphoneLogHandler handler) { logHandler = handler; }

    public void setDebugMode(boolean enable, String tag) { }

    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
            Object userData, Object context) throws LinphoneCoreException {
        return new LinphoneCore(listener);
    }
}
