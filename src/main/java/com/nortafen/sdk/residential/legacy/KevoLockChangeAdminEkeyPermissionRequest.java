/*
 * Extends the parent request so that, after the parent has handled the reply, the payload of a
 * successful reply is persisted to the lock and permission store.
 */
package com.nortafen.sdk.residential.legacy;

import android.content.Context;

import com.nortafen.sdk.residential.network.legacy.request.LockChangeAdminEkeyPermissionRequest;
import com.nortafen.sdk.residential.network.legacy.response.KevoResponse;
import com.nortafen.sdk.residential.persistence.impl.LockAndPermissionStore;

import java.util.UUID;

import org.json.JSONObject;

public class KevoLockChangeAdminEkeyPermissionRequest extends LockChangeAdminEkeyPermissionRequest {


  private final LockAndPermissionStore lockAndPermissionStore;

  /**
   * Lock id, key id and response text go to the parent unchanged, and only the store is kept here.
   */
  public KevoLockChangeAdminEkeyPermissionRequest(UUID lockId,
                                                  String userResponseKeyId,
                                                  String response,
                                                  LockAndPermissionStore lockAndPermissionStore) {
    super(lockId, userResponseKeyId, response);
    this.lockAndPermissionStore = lockAndPermissionStore;
  }

  @Override
  protected void handleResponse(Context context, KevoResponse<JSONObject> response) {
    // The parent handler runs first and persistence second. A null response, or one without
    // success, leaves the store untouched.
    super.handleResponse(context, response);

    if (response != null && response.getSuccess()) {
      lockAndPermissionStore.persist(response.getPayload(), false);
    }
  }

}
