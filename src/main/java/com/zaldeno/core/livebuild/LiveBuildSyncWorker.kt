package com.zaldeno.core.livebuild

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the build sync announced by a push message in the background, even while the app is closed.
 * The synced build is picked up on the next app start.
 * */
class LiveBuildSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            LiveBuildSync.syncBuild(applicationContext, inputData.getString(DATA_VERSION))
            Result.success()
        } catch (e: Exception) {
            if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "live_build_sync"
        private const val DATA_VERSION = "version"
        private const val MAX_ATTEMPTS = 5

    }
}
