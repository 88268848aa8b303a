package com.nortafen.sdk.support.protocol.callback

import com.nortafen.sdk.common.Pair
import com.nortafen.sdk.support.protocol.model.DoorPosition
import java.util.UUID

interface DoorOpenCallback : BaseCallback<Pair<UUID?, DoorPosition?>>
