/*
 * Supplies service data as a map from single-byte keys to byte-array values.
 */
package com.nortafen.sdk.core.keystore;

import java.util.Map;

public interface ServiceDataSource {
    Map<Byte, byte[]> getServiceData();

}
