package com.nortafen.sdk.support.protocol.callback

import android.os.Bundle

interface LockEnrollBeginCallback : BaseCallback<Bundle?>
