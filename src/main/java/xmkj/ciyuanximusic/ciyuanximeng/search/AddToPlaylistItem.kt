package xmkj.ciyuanximusic.ciyuanximeng.search

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.crossfade
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/** One playlist in the add sheet; a tap adds the song through AddSongAction. */
@Composable
internal fun AddToPlaylistItem(
    playlist: UnifiedPlaylistItem,
    isAdding: Boolean,
    coroutineScope: CoroutineScope,
    song: MusicSourceService.Song,
    context: Context,
    onAdded: (String) -> Unit,
    adding: MutableState<Boolean>,
    dismissing: MutableState<Boolean>,
    visible: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = AddSongAction(coroutineScope, adding, playlist, song, context, onAdded, dismissing, visible))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(50.dp).clip(RoundedCornerShape(8.dp)).background(DreamBlue.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
            if (playlist.coverUrl.isNullOrEmpty()) {
                Icon(Icons.Default.QueueMusic, null, tint = DreamBlue, modifier = Modifier.size(20.dp))
            } else {
                val cover = if (playlist.coverUrl.startsWith("file://")) java.io.File(playlist.coverUrl.removePrefix("file://")) else null
                // Local covers may be rewritten in place, so skip the memory cache for them
                val req = remember(playlist.coverUrl, cover?.lastModified()) { 
                    ImageRequest.Builder(context).apply {
                        if (cover != null) data(cover).memoryCachePolicy(CachePolicy.DISABLED) else data(playlist.coverUrl)
                    }.crossfade(true).build() 
                }
                AsyncImage(req, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(playlist.name, color = DreamText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (playlist.isCloud) {
                    Spacer(Modifier.width(4.dp))
                    Text("云", color = DreamPink, fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(DreamPink.copy(alpha = 0.15f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp))
                }
            }
            // This count comes from when the sheet loaded and is not refreshed after an add.
            Text("${playlist.songCount} 首", color = DreamTextMuted, fontSize = 11.sp)
        }
        // Because isAdding is not per row, every row shows the spinner while any add is running.
        if (isAdding) {
            CircularProgressIndicator(color = DreamPurple, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
        } else {
            Icon(Icons.Default.Add, null, tint = DreamPurple, modifier = Modifier.size(18.dp))
        }
    }
}
