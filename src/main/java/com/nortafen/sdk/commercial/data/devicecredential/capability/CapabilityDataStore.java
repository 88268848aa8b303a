package com.nortafen.sdk.commercial.data.devicecredential.capability;

import com.nortafen.sdk.commercial.network.wallet.values.Capability;
import com.nortafen.sdk.common.sync.ParameterizedDataSource;
import com.nortafen.sdk.common.sync.WriteOnlyDataStore;

import java.util.List;

/**
 * The capabilities of each credential, by credential id.
 */
public interface CapabilityDataStore extends ParameterizedDataSource<List<Capability>, String>, WriteOnlyDataStore<List<CredentialIdCapabilityPair>> {
}
