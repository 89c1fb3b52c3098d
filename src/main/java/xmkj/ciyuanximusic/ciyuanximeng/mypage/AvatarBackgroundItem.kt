/*
 * Draws the avatar section of a lazy list from three MutableState holders owned by the caller. It
 * only reads those holders and never writes them. Because it reads each .value during composition,
 * any change to them redraws the card. Picking a new image is left to the launcher the caller
 * passes in, and this code only starts it.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * Avatar card: shows the current avatar (or a placeholder icon) and a button
 * that opens the image picker. The button is disabled while an upload runs.
 */
@Composable
fun LazyItemScope.AvatarBackgroundItem(
    avatarLauncher: ManagedActivityResultLauncher<String, Uri?>,
    avatarUrl: MutableState<String>,
    uploading: MutableState<Boolean>,
    uploadType: MutableState<String>
) {
    // Modifier order matters here: clip comes before background so the fill gets the 18dp rounded
    // corners, and padding comes last so the 20dp inset applies to the children rather than the
    // border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "头像",
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Default,
            color = LightTextSecondary,
            modifier = Modifier.fillMaxWidth()
        )
        // A fixed 80dp circle; the accent background shows through when neither the image nor the
        // icon covers it.
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(LightAccent)
                .border(0.5.dp, LightBorder, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // An empty string is the only case that selects the placeholder; any other string goes
            // to the image loader as is.
            if (avatarUrl.value.isNotEmpty()) {
                // Crop scales the image to cover the whole circle, trimming the overflow instead
                // of leaving bars.
                AsyncImage(
                    model = avatarUrl.value,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().clip(CircleShape)
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(40.dp)
                )
            }
        }
        DreamButton(
            text = "更换头像",
            enabled = !uploading.value,
            isLoading = uploading.value && uploadType.value == "avatar",
            onClick = { avatarLauncher.launch("image/*") }
        )
    }
}
