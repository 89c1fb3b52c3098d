/*
 * Shows a tappable settings card reporting the app's cache size and passes taps to the caller. The
 * size starts as a placeholder, is computed once off the main thread when the item enters
 * composition, and the formatted result replaces the placeholder in the subtitle.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.util.CacheManager

/**
 * 缓存大小展示的卡片项，点击时调用 onCacheCleanClick。
 * 缓存大小在 IO dispatcher 异步计算。
 */
@Composable
fun LazyItemScope.CacheSizeItem(
    context: Context,
    onCacheCleanClick: () -> Unit,
) {
    // remember keeps the text across recompositions, so the placeholder shows only until the
    // background work finishes.
    var cacheSizeText by remember { mutableStateOf("计算中...") }
    // The Unit key starts the effect once per entry into composition; if the item scrolls out of
    // the lazy list, the coroutine is cancelled and the size is recomputed when it returns.
    LaunchedEffect(Unit) {
        // Summing the cache size is run on Dispatchers.IO; the result is assigned after
        // withContext returns, which triggers recomposition of the subtitle.
        cacheSizeText = withContext(Dispatchers.IO) {
            CacheManager.formatSize(CacheManager.cacheTotalSize(context))
        }
    }
    // Clipping comes before background and clickable so the fill and the ripple follow the rounded
    // shape; padding comes after clickable, so the padded area also responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard).border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)).clickable { onCacheCleanClick() }.padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column the remaining width, pushing the arrow icon to the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("清理缓存", color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default)
            Text("缓存占用 $cacheSizeText", color = LightTextSecondary, fontSize = 11.sp, fontFamily = FontFamily.Default)
        }
        Icon(painter = IconsEx.ArrowRight(), contentDescription = null, modifier = Modifier.size(18.dp), tint = LightTextMuted)
    }
}
