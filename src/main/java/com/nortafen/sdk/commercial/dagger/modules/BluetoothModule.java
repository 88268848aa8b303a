/*
 * Wires the Bluetooth bindings. It adds CommonBluetoothModule and maps the BaseUrl string to a
 * one-element list of GATT service UUIDs. It also exposes a DataDelegateUniKeyMobileDevice both as
 * UniKeyMobileDevice and as DataDelegate. Because the UUID choice reads the BaseUrl binding, that
 * URL must hold one of the recognised tags before anything needing the UUID list can be built.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import com.nortafen.sdk.commercial.bluetooth.DataDelegateUniKeyMobileDevice;
import com.nortafen.sdk.commercial.model.UniKeyMobileDevice;
import com.nortafen.sdk.common.dagger.CommonBluetoothModule;
import com.nortafen.sdk.support.protocol.delegate.DataDelegate;

import dagger.Module;
import dagger.Provides;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.inject.Named;
import javax.inject.Singleton;

@Module(includes = CommonBluetoothModule.class)
public abstract class BluetoothModule {

    /**
     * The checks run top to bottom and the first substring match wins, so a URL holding two tags
     * resolves to the earlier branch. Matching is case-sensitive, so "HNY-STG" matches nothing.
     * Each branch returns an immutable single-element list. For example, a BaseUrl holding
     * "pdk-prd" and no earlier tag passes the nine checks before it and returns the list built at
     * that branch. The "/v1/" suffix that BaseNetworkModule appends holds no tag, so matching
     * rests on the configured base URL.
     */
    @Provides
    static List<UUID> provideGattServiceUUID(@Named("BaseUrl") String baseUrl) {
        // The GATT service UUID is chosen by the environment tag found in the base URL
        if (baseUrl.contains("hny-stg")) {
            return Collections.singletonList(UUID.fromString("17d5348a-752c-af6e-d66c-2831fe44363c"));
        }
        if (baseUrl.contains("hny-prd")) {
            return Collections.singletonList(UUID.fromString("efa8f686-6c90-b5ad-ce97-2fa1b31446d1"));
        }
        if (baseUrl.contains("ntk-stg")) {
            return Collections.singletonList(UUID.fromString("d6d9d8b5-ded5-494a-9bd0-c78e57976bb4"));
        }
        if (baseUrl.contains("ntk-prd")) {
            return Collections.singletonList(UUID.fromString("d6d9d8b5-ded5-494a-9bd0-c78e57976bb4"));
        }
        if (baseUrl.contains("uni-stg")) {
            return Collections.singletonList(UUID.fromString("b2ab0460-4283-d0ca-7435-ad796532d830"));
        }
        if (baseUrl.contains("rlk-stg")) {
            return Collections.singletonList(UUID.fromString("019a5385-a857-833a-d21a-3398d9d3accd"));
        }
        if (baseUrl.contains("rlk-prd")) {
            return Collections.singletonList(UUID.fromString("e13c0b23-a5bc-8750-a2de-4f773419ec45"));
        }
        if (baseUrl.contains("uni-prd")) {
            return Collections.singletonList(UUID.fromString("8605abd5-9250-e3fa-5844-5a7295009570"));
        }
        if (baseUrl.contains("pdk-stg")) {
            return Collections.singletonList(UUID.fromString("d2d30e2c-2846-4b8c-8980-1ba7ef4b8dc5"));
        }
        if (baseUrl.contains("pdk-prd")) {
            return Collections.singletonList(UUID.fromString("37d87700-beab-465a-b731-209c8a887b99"));
        }
        if (baseUrl.contains("fpt-stg")) {
            return Collections.singletonList(UUID.fromString("521050b6-05f1-4dd1-93c8-4d6b19240f98"));
        }
        if (baseUrl.contains("fpt-prd")) {
            return Collections.singletonList(UUID.fromString("54a77aed-e473-483f-9cf3-946473be1f16"));
        }
        if (baseUrl.contains("pco-stg")) {
            return Collections.singletonList(UUID.fromString("67d19d6a-692b-49f5-a00d-5189e8c4a203"));
        }
        if (baseUrl.contains("pco-prd")) {
            return Collections.singletonList(UUID.fromString("8ef34ca2-0860-4868-9e06-48b9242e53ea"));
        }
        if (baseUrl.contains("idv-stg")) {
            return Collections.singletonList(UUID.fromString("dfcbd27d-2eab-4ede-aeab-144a45821282"));
        }
        if (baseUrl.contains("idv-prd")) {
            return Collections.singletonList(UUID.fromString("e98487c6-1332-4756-9ca2-2754af4eca66"));
        }
        if (baseUrl.contains("dmp-stg")) {
            return Collections.singletonList(UUID.fromString("040f6517-d4f8-4efa-a225-5c152d9fd793"));
        }
        if (baseUrl.contains("dmp-prd")) {
            return Collections.singletonList(UUID.fromString("0c5643cf-7ffb-4f96-925d-37015c1899ab"));
        }
        // This is reached when no tag matches, including for an empty URL. The unchecked exception
        // aborts creation of every dependency that needs the UUID list, so an environment without
        // a branch above cannot use Bluetooth.
        throw new RuntimeException("BluetoothModule: No Gatt Service UUID provided");
    }

    @Provides
    @Singleton
    static UniKeyMobileDevice provideInteractionStateStore(DataDelegateUniKeyMobileDevice dataDelegateUniKeyMobileDevice) {
        return dataDelegateUniKeyMobileDevice;
    }

    /**
     * This hands the same argument out under the DataDelegate type used by the protocol delegate
     * package.
     */
    @Provides
    @Singleton
    static DataDelegate provideDataDelegate(DataDelegateUniKeyMobileDevice dataDelegateUniKeyMobileDevice) {
        return dataDelegateUniKeyMobileDevice;
    }

}
