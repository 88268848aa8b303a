// Stand-in for the Linphone SIP library (not served): a state the core's listener names; nothing here reports one.
package org.linphone.core;

public enum SubscriptionState { None }
