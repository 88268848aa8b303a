/*
 * Holds one string, set from the constructor's second argument; the lock id argument is not
 * stored.
 */
package com.nortafen.sdk.support.protocol.callback.model;

import java.util.UUID;

public class LockVerifyPermissionResult {
    protected String challengeHash;

    public LockVerifyPermissionResult(UUID lockId, String dbuId) {
        this.challengeHash = dbuId;
    }

    public String getChallengeHash() {
        return challengeHash;
    }
}
