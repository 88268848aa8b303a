package com.nortafen.sdk.support.util;

import com.nortafen.sdk.support.logging.Unilog;

/**
 * Hands protocol trace messages to the log. The text is built only when it is dispatched.
 */
public final class Dispatcher {

    public interface Message {
        String text();
    }

    private Dispatcher() { }

    public static void dispatch(Message message) {
        Unilog.v(message.text());
    }
}
