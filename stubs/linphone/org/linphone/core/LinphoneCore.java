// Stand-in for the Linphone SIP library (not served): keeps the settings it is given, and since no
// SIP peer can be reached here, a call it places reports OutgoingInit and then CallEnd to its
// listeners, one state per iterate().
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Every call placed on this stub fails: inviteAddressWithParams queues OutgoingInit then CallEnd,
 * and each iterate() hands one of them to the listeners. The library's core places a real SIP call
 * instead. Most other settings here are only stored or dropped.
 */
public class LinphoneCore {
    public static class Transports {
        public int udp;
        public int tcp;
        public int tls;
    }

    public enum MediaEncryption { None, SRTP, ZRTP }
    public enum AuthMethod { HttpDigest, Tls }
    public enum RegistrationState { RegistrationNone, RegistrationOk, RegistrationFailed }
    public enum GlobalState { GlobalOff, GlobalOn }
    public enum RemoteProvisioningState { ConfiguringSuccessful, ConfiguringFailed, ConfiguringSkipped }
    public enum EcCalibratorStatus { InProgress, Done, Failed, DoneNoEcho }
    public enum LogCollectionUploadState { LogCollectionUploadStateInProgress, LogCollectionUploadStateDelivered, LogCollectionUploadStateNotDelivered }

    private final List<LinphoneCoreListener> listeners = new ArrayList<>();
    private final ArrayDeque<LinphoneCall.State> pending = new ArrayDeque<>();
    private final LpConfig config = new LpConfig();
    private final PayloadType[] videoCodecs = { new PayloadType("H264"), new PayloadType("VP8") };
    private LinphoneCall call;
    private boolean networkReachable;
    private boolean mediaEncryptionMandatory;
    private MediaEncryption mediaEncryption = MediaEncryption.None;
    private float playbackGain;
    private boolean micMuted;
    private boolean speakerOn;
    private Object videoWindow;

    LinphoneCore(LinphoneCoreListener listener) { listeners.add(listener); }

    /** Hands the next state of the call in progress to the listeners. */
    public void iterate() {
        LinphoneCall.State state = pending.poll();
        if (state == null || call == null) return;
        LinphoneCall current = call;
        if (state == LinphoneCall.State.CallEnd) call = null;
        String message = state == LinphoneCall.State.CallEnd ? "No SIP peer can be reached" : null;
        for (LinphoneCoreListener l : new ArrayList<>(listeners)) l.callState(this, current, state, message);
    }

    public void addListener(LinphoneCoreListener listener) { listeners.add(listener); }

    public void removeListener(LinphoneCoreListener listener) { listeners.remove(listener); }

    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        if (url == null || url.isEmpty()) throw new LinphoneCoreException("Empty SIP address");
        return new LinphoneAddress(url);
    }

    public LinphoneCallParams createCallParams(LinphoneCall call) { return new LinphoneCallParams(); }

    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        call = new LinphoneCall(to);
        pending.clear();
        pending.add(LinphoneCall.State.OutgoingInit);
        pending.add(LinphoneCall.State.CallEnd);
        LinphoneLogHandler log = LinphoneCoreFactory.instance().logHandler;
        if (log != null) log.log("Linphone", 4, "warning", "No SIP peer can be reached for " + to, null);
        return call;
    }

    public void terminateAllCalls() {
        call = null;
        pending.clear();
    }

    /**
     * Does nothing here, unlike the library's core, which sends the digit on the current call.
     */
    public void sendDtmf(char digit) { }

    public boolean isNetworkReachable() { return networkReachable; }

    public void setNetworkReachable(boolean reachable) { networkReachable = reachable; }

    public float getPlaybackGain() { return playbackGain; }

    public void setPlaybackGain(float gain) { playbackGain = gain; }

    public void muteMic(boolean mute) { micMuted = mute; }

    public void enableSpeaker(boolean enable) { speakerOn = enable; }

    public boolean isMediaEncryptionMandatory() { return mediaEncryptionMandatory; }

    public void setMediaEncryptionMandatory(boolean mandatory) { mediaEncryptionMandatory = mandatory; }

    public MediaEncryption getMediaEncryption() { return mediaEncryption; }

    public void setMediaEncryption(MediaEncryption encryption) { mediaEncryption = encryption; }

    public LpConfig getConfig() { return config; }

    public PayloadType[] getVideoCodecs() { return videoCodecs; }

    public void enablePayloadType(PayloadType type, boolean enable) throws LinphoneCoreException { type.enabled = enable; }

    public void setVideoWindow(Object window) { videoWindow = window; }

    /**
     * From here to the end, each setter ignores its argument, whereas the library's core applies
     * the setting.
     */
    public void setPrimaryContact(String contact) { }

    public void setUserAgent(String name, String version) { }

    public void enableVideo(boolean capture, boolean display) { }

    public void setVideoPolicy(boolean autoInitiate, boolean autoAccept) { }

    public void setSignalingTransportPorts(Transports transports) { }

    public void enableEchoCancellation(boolean enable) { }

    public void enableEchoLimiter(boolean enable) { }

    public void setRing(String path) { }

    public void setContext(Object context) { }

    public void enableKeepAlive(boolean enable) { }

    public void setCpuCount(int count) { }

    public void setUseRfc2833ForDtmfs(boolean use) { }

    public void setUseSipInfoForDtmfs(boolean use) { }

    public void setRootCA(String path) { }

    public void setZrtpSecretsCache(String path) { }

    public void setDeviceRotation(int rotation) { }
}
