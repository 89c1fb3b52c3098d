/*
 * Clears each checked cache category on the IO dispatcher, adds the freed bytes to a running
 * total, then calls cacheCleanScreenRefresh with the size states and a block that animates
 * enterProgress back to 1f. It suspends during both deletion and animation, so it must run in a
 * coroutine.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.CacheManager

internal suspend fun cacheCleanRun(
    enterProgress: Animatable<Float, AnimationVector1D>,
    isCleaningDelegate: MutableState<Boolean>,
    context: Context,
    checkSongDelegate: MutableState<Boolean>,
    checkOtherDelegate: MutableState<Boolean>,
    checkDownloadDelegate: MutableState<Boolean>,
    cleanedBytesDelegate: MutableState<Long>,
    scope: CoroutineScope,
    isLoadingDelegate: MutableState<Boolean>,
    songCacheSizeDelegate: MutableState<Long>,
    otherCacheSizeDelegate: MutableState<Long>,
    downloadSizeDelegate: MutableState<Long>,
    appUsedSizeDelegate: MutableState<Long>,
    storageTotalDelegate: MutableState<Long>,
    storageAvailableDelegate: MutableState<Long>,
    storageUsedDelegate: MutableState<Long>,
){
    var isCleaning by isCleaningDelegate
    isCleaning = true

    // Local tally, e.g. 3 MB song cache plus 5 MB downloads with other unchecked gives 8 MB; it is
    // written to state only after the IO block returns.
    var cleaned = 0L
    // With no box checked, cleaned stays 0 and the total is unchanged.
    withContext(Dispatchers.IO) {
        if (checkSongDelegate.value) {
            cleaned += CacheManager.cleanSongCache(context)
        }
        if (checkOtherDelegate.value) {
            cleaned += CacheManager.cleanOtherCache(context)
        }
        if (checkDownloadDelegate.value) {
            cleaned += CacheManager.cleanDownloads(context)
        }
    }
    var cleanedBytes by cleanedBytesDelegate
    // Accumulates across runs rather than replacing, so it counts bytes freed by every clean since
    // the state was created.
    cleanedBytes += cleaned
    // Reached only when all clean calls return normally; an exception leaves isCleaning true and
    // cleanedBytes unchanged.
    isCleaning = false

    // Drop the progress slightly so the refresh can animate it back in.
    enterProgress.snapTo(0.9f)
    cacheCleanScreenRefresh(
        scope = scope,
        isLoadingDelegate = isLoadingDelegate,
        context = context,
        songCacheSizeDelegate = songCacheSizeDelegate,
        otherCacheSizeDelegate = otherCacheSizeDelegate,
        downloadSizeDelegate = downloadSizeDelegate,
        appUsedSizeDelegate = appUsedSizeDelegate,
        storageTotalDelegate = storageTotalDelegate,
        storageAvailableDelegate = storageAvailableDelegate,
        storageUsedDelegate = storageUsedDelegate,
    ){
        // Starts from the 0.9f snap above, over 360 ms versus the 560 ms entrance.
        enterProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 360,
                easing = FastOutSlowInEasing,
            ),
        )
    }
}
