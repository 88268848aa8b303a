// Stand-in for the Linphone SIP library (not served): a type the core's listener names; nothing here makes one.
package org.linphone.core;

public interface LinphoneContent { }
