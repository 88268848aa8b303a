package com.nortafen.sdk.residential.dagger

import com.nortafen.sdk.residential.network.scheduling.UploadLockEventsScheduler
import com.nortafen.sdk.residential.usecase.UploadLockEvents
import dagger.Binds
import dagger.Module
import dagger.Reusable

/**
 * Dagger module binding use case interfaces to their implementations.
 */
@Module
internal interface UseCaseModule {

    /**
     * Anyone injecting UploadLockEvents receives UploadLockEventsScheduler; Reusable permits
     * caching but not a guaranteed singleton.
     */
    @Binds
    @Reusable
    fun bindsUploadLockEvents(impl: UploadLockEventsScheduler): UploadLockEvents
}
