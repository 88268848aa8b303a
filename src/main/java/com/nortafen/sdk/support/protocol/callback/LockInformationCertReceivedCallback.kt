package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.support.protocol.callback.model.LockInformationCertResult

interface LockInformationCertReceivedCallback : BaseCallback<LockInformationCertResult>
