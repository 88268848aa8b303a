package com.nortafen.sdk.support.protocol.callback.model

//Todo: This class should be refactored or removed, its only function is wrapping data
class LockInformationCertResult(val lockId: String, val base64EncodedLockInfoCert: String)
