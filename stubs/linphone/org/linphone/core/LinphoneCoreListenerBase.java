// Stand-in for the Linphone SIP library (not served): a listener that ignores everything unless overridden.
package org.linphone.core;

import java.nio.ByteBuffer;

public class LinphoneCoreListenerBase implements LinphoneCoreListener {
    public void authInfoRequested(LinphoneCore core, String realm, String username, String domain) { }
    public void authenticationRequested(LinphoneCore core, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) { }
    public void callEncryptionChanged(LinphoneCore core, LinphoneCall call, boolean on, String authenticationToken) { }
    public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) { }
    public void callStatsUpdated(LinphoneCore core, LinphoneCall call, LinphoneCallStats stats) { }
    public void configuringStatus(LinphoneCore core, LinphoneCore.RemoteProvisioningState status, String message) { }
    public void displayMessage(LinphoneCore core, String message) { }
    public void displayStatus(LinphoneCore core, String message) { }
    public void displayWarning(LinphoneCore core, String message) { }
    public void dtmfReceived(LinphoneCore core, LinphoneCall call, int dtmf) { }
    public void ecCalibrationStatus(LinphoneCore core, LinphoneCore.EcCalibratorStatus status, int delay, Object data) { }
    public void fileTransferProgressIndication(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, int progress) { }
    public void fileTransferRecv(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) { }
    public int fileTransferSend(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) { return 0; }
    public void friendListCreated(LinphoneCore core, LinphoneFriendList friendList) { }
    public void friendListRemoved(LinphoneCore core, LinphoneFriendList friendList) { }
    public void globalState(LinphoneCore core, LinphoneCore.GlobalState state, String message) { }
    public void infoReceived(LinphoneCore core, LinphoneCall call, LinphoneInfoMessage info) { }
    public void isComposingReceived(LinphoneCore core, LinphoneChatRoom chatRoom) { }
    public void messageReceived(LinphoneCore core, LinphoneChatRoom chatRoom, LinphoneChatMessage message) { }
    public void messageReceivedUnableToDecrypted(LinphoneCore core, LinphoneChatRoom chatRoom, LinphoneChatMessage message) { }
    public void networkReachableChanged(LinphoneCore core, boolean reachable) { }
    public void newSubscriptionRequest(LinphoneCore core, LinphoneFriend friend, String url) { }
    public void notifyPresenceReceived(LinphoneCore core, LinphoneFriend friend) { }
    public void notifyReceived(LinphoneCore core, LinphoneCall call, LinphoneAddress address, byte[] payload) { }
    public void notifyReceived(LinphoneCore core, LinphoneEvent event, String eventName, LinphoneContent content) { }
    public void publishStateChanged(LinphoneCore core, LinphoneEvent event, PublishState state) { }
    public void registrationState(LinphoneCore core, LinphoneProxyConfig proxyConfig, LinphoneCore.RegistrationState state, String message) { }
    public void show(LinphoneCore core) { }
    public void subscriptionStateChanged(LinphoneCore core, LinphoneEvent event, SubscriptionState state) { }
    public void transferState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state) { }
    public void uploadProgressIndication(LinphoneCore core, int offset, int total) { }
    public void uploadStateChanged(LinphoneCore core, LinphoneCore.LogCollectionUploadState state, String info) { }
}
