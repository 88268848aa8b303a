package com.nortafen.sdk.support.protocol.callback

import java.util.UUID

interface LockUpgradeBeginCallback : BaseCallback<UUID?>
