// Stand-in for the Linphone SIP library (not served): what the core tells its listeners.
package org.linphone.core;

import java.nio.ByteBuffer;

/**
 * Of all these callbacks, the stub's core only ever calls callState, from iterate(). The library's
 * core also reports registration, global state, messages and the rest through them.
 */
public interface LinphoneCoreListener {
    void authInfoRequested(LinphoneCore core, String realm, String username, String domain);
    void authenticationRequested(LinphoneCore core, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method);
    void callEncryptionChanged(LinphoneCore core, LinphoneCall call, boolean on, String authenticationToken);
    void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message);
    void callStatsUpdated(LinphoneCore core, LinphoneCall call, LinphoneCallStats stats);
    void configuringStatus(LinphoneCore core, LinphoneCore.RemoteProvisioningState status, String message);
    void displayMessage(LinphoneCore core, String message);
    void displayStatus(LinphoneCore core, String message);
    void displayWarning(LinphoneCore core, String message);
    void dtmfReceived(LinphoneCore core, LinphoneCall call, int dtmf);
    void ecCalibrationStatus(LinphoneCore core, LinphoneCore.EcCalibratorStatus status, int delay, Object data);
    void fileTransferProgressIndication(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, int progress);
    void fileTransferRecv(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size);
    int fileTransferSend(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size);
    void friendListCreated(LinphoneCore core, LinphoneFriendList friendList);
    void friendListRemoved(LinphoneCore core, LinphoneFriendList friendList);
    void globalState(LinphoneCore core, LinphoneCore.GlobalState state, String message);
    void infoReceived(LinphoneCore core, LinphoneCall call, LinphoneInfoMessage info);
    void isComposingReceived(LinphoneCore core, LinphoneChatRoom chatRoom);
    void messageReceived(LinphoneCore core, LinphoneChatRoom chatRoom, LinphoneChatMessage message);
    void messageReceivedUnableToDecrypted(LinphoneCore core, LinphoneChatRoom chatRoom, LinphoneChatMessage message);
    void networkReachableChanged(LinphoneCore core, boolean reachable);
    void newSubscriptionRequest(LinphoneCore core, LinphoneFriend friend, String url);
    void notifyPresenceReceived(LinphoneCore core, LinphoneFriend friend);
    void notifyReceived(LinphoneCore core, LinphoneCall call, LinphoneAddress address, byte[] payload);
    void notifyReceived(LinphoneCore core, LinphoneEvent event, String eventName, LinphoneContent content);
    void publishStateChanged(LinphoneCore core, LinphoneEvent event, PublishState state);
    void registrationState(LinphoneCore core, LinphoneProxyConfig proxyConfig, LinphoneCore.RegistrationState state, String message);
    void show(LinphoneCore core);
    void subscriptionStateChanged(LinphoneCore core, LinphoneEvent event, SubscriptionState state);
    void transferState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state);
    void uploadProgressIndication(LinphoneCore core, int offset, int total);
    void uploadStateChanged(LinphoneCore core, LinphoneCore.LogCollectionUploadState state, String info);
}
