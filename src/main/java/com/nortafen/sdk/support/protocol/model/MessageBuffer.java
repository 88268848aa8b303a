/*
 * Records the last outgoing and incoming byte arrays of a message exchange and dispatches a hex
 * log line for each. The private constructor means only the nested ReceiveBuffer can be
 * instantiated, and it exposes both receive and the last sent bytes.
 */
package com.nortafen.sdk.support.protocol.model;

import com.nortafen.sdk.support.util.ByteUtil;
import com.nortafen.sdk.support.util.Dispatcher;

public class MessageBuffer {

    /**
     * Each buffer reuses one instance per direction and overwrites its bytes before every
     * dispatch. text() builds the hex string only when called, from the bytes set most recently.
     */
    private static class LoggableBytes implements Dispatcher.Message {

        private String prefix;
        private byte[] bytes;

        LoggableBytes(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String text() {
            return prefix + ByteUtil.bytesToHex(bytes);
        }

        public void setBytes(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    private LoggableBytes sendLog = new LoggableBytes("Send: ");

    private MessageBuffer() { }

    protected byte[] data;

    protected byte[] lastSent;
    
    private static void logBytes(LoggableBytes log, byte[] bytes) {
        log.setBytes(bytes);
        Dispatcher.dispatch(log);
    }
    
    public void send(byte[] data) {
        logBytes(sendLog, data);
        lastSent = data;
    }
    
    public byte[] getData() {
        return data;
    }

    static class ReceiveBuffer extends MessageBuffer {
        
        private LoggableBytes receiveLog = new LoggableBytes("Recv: ");

        ReceiveBuffer() { }

        void receive(byte[] data) {
            logBytes(receiveLog, data);
            this.data = data;
        }
        
        byte[] getLastSent() {
            return lastSent;
        }
    }
}
