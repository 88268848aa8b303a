// Stand-in for the Linphone SIP library (not served): where its log lines go.
package org.linphone.core;

public interface LinphoneLogHandler {
    void log(String loggerName, int level, String levelString, String msg, Throwable e);
}
