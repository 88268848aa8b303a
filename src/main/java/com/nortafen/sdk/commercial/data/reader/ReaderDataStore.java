package com.nortafen.sdk.commercial.data.reader;

import com.nortafen.sdk.commercial.values.ReaderValue;
import com.nortafen.sdk.common.sync.ParameterizedDataSource;
import com.nortafen.sdk.common.sync.WriteOnlyDataStore;

import java.util.List;

/**
 * The readers of an organization, by organization id.
 */
public interface ReaderDataStore extends ParameterizedDataSource<List<ReaderValue>, String>, WriteOnlyDataStore<List<ReaderValue>> {
}
