package xmkj.ciyuanximusic.ciyuanximeng.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 顶栏中单行显示的当前歌词
val lyricTextContent: @Composable (AnimatedContentScope, String) -> Unit =
    { _, currentLyric ->
        Text(
            text = "♪ $currentLyric",
            color = DreamText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 48.dp, vertical = 0.dp)
        )
    }
