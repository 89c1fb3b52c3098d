package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatTopBar
import xmkj.ciyuanximusic.ciyuanximeng.util.CacheManager

/** Reads every size again off the main thread, writes them into the screen's states, then runs [onLoaded]. */
internal fun cacheCleanScreenRefresh(
    scope: CoroutineScope,
    isLoadingDelegate: MutableState<Boolean>,
    context: Context,
    songCacheSizeDelegate: MutableState<Long>,
    otherCacheSizeDelegate: MutableState<Long>,
    downloadSizeDelegate: MutableState<Long>,
    appUsedSizeDelegate: MutableState<Long>,
    storageTotalDelegate: MutableState<Long>,
    storageAvailableDelegate: MutableState<Long>,
    storageUsedDelegate: MutableState<Long>,
    onLoaded: suspend () -> Unit,
) {
    scope.launch {
        isLoadingDelegate.value = true
        val d = withContext(Dispatchers.IO) { cacheCleanRefreshData(context) }
        listOf(songCacheSizeDelegate, otherCacheSizeDelegate, downloadSizeDelegate, appUsedSizeDelegate,
            storageTotalDelegate, storageAvailableDelegate, storageUsedDelegate).forEachIndexed { i, s -> s.value = d[i] }
        isLoadingDelegate.value = false
        onLoaded()
    }
}

/** 清理缓存：存储占用、各类缓存大小，勾选后清理并显示累计释放的空间。 */
@Composable
fun CacheCleanScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val enterProgress = remember { Animatable(0f) }
    val isLoading = remember { mutableStateOf(true) }
    val isCleaning = remember { mutableStateOf(false) }
    val checkSong = remember { mutableStateOf(true) }
    val checkOther = remember { mutableStateOf(true) }
    val checkDownload = remember { mutableStateOf(false) }
    val cleanedBytes = remember { mutableStateOf(0L) }
    val sizes = remember { List(7) { mutableStateOf(0L) } }
    val (song, other, download, appUsed, total, available, used) = sizes
    LaunchedEffect(Unit) {
        cacheCleanScreenRefresh(scope, isLoading, context, song, other, download, appUsed, total, available, used) {
            cacheCleanEnterAnimation(enterProgress)
        }
    }
    BackHandler { onBack() }
    val categories = listOf(
        CacheCategory("song", "歌曲缓存", "边听边下的音频与本地封面", song.value) to checkSong,
        CacheCategory("other", "其他缓存", "图片与临时文件", other.value) to checkOther,
        CacheCategory("download", "已下载歌曲", "下载到本机的歌曲文件", download.value) to checkDownload,
    )
    val card = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard).border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))

    Column(Modifier.fillMaxSize().background(LightBg)) {
        ChatTopBar("清理缓存", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
                .graphicsLayer { alpha = enterProgress.value; translationY = (1f - enterProgress.value) * 40f },
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(card.padding(16.dp)) {
                Text("存储空间", color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("总容量 ${CacheManager.formatSize(total.value)} · 可用 ${CacheManager.formatSize(available.value)} · 已用 ${CacheManager.formatSize(used.value)}",
                    color = LightTextSecondary, fontSize = 12.sp)
                Text("本应用占用 ${CacheManager.formatSize(appUsed.value)}", color = LightTextSecondary, fontSize = 12.sp)
            }
            Column(card) {
                categories.forEach { (c, checked) ->
                    Row(Modifier.fillMaxWidth().clickable { checked.value = !checked.value }.padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked.value, { checked.value = it }, colors = CheckboxDefaults.colors(checkedColor = LightAccent))
                        Column(Modifier.weight(1f)) {
                            Text(c.title, color = LightTextPrimary, fontSize = 15.sp)
                            Text(c.description, color = LightTextMuted, fontSize = 11.sp)
                        }
                        Text(if (isLoading.value) "计算中..." else CacheManager.formatSize(c.sizeBytes), color = LightTextSecondary, fontSize = 13.sp)
                    }
                }
            }
            if (cleanedBytes.value > 0) Text("已释放 ${CacheManager.formatSize(cleanedBytes.value)}", color = LightAccent, fontSize = 13.sp)
            val canClean = !isCleaning.value && !isLoading.value && categories.any { it.second.value }
            Text(
                if (isCleaning.value) "清理中..." else "清理选中项",
                color = LightCard, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(if (canClean) LightAccent else LightTextMuted)
                    .clickable(enabled = canClean) {
                        scope.launch {
                            cacheCleanRun(enterProgress, isCleaning, context, checkSong, checkOther, checkDownload, cleanedBytes, scope,
                                isLoading, song, other, download, appUsed, total, available, used)
                        }
                    }.padding(vertical = 12.dp),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
        }
    }
}

private operator fun <T> List<T>.component6() = this[5]
private operator fun <T> List<T>.component7() = this[6]
