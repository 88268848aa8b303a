/*
 * Stub-protocol delegate with no methods of its own; its constructor takes a transport and
 * callback manager but keeps neither.
 */
package com.nortafen.sdk.support.protocol.machinedelegateimpl;

import com.nortafen.sdk.protocol.machine.StubProtocolDelegate;
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager;
import com.nortafen.sdk.support.protocol.model.MessageBuffer;

class StubMachineDelegate implements StubProtocolDelegate {

	public StubMachineDelegate(MessageBuffer transport, UniKeyProtocolCallbackManager callbackManager) {}

}
