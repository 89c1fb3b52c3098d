/*
 * Renders a rounded card with a 160dp preview of the current background image, or a placeholder
 * icon when none is set, plus a button that opens the system content picker for any image type.
 * The caller owns all three MutableState values and the launcher; this code only reads the states,
 * so any change the caller makes to the URL or upload flags recomposes the card, and the picked
 * Uri goes to whatever callback the caller registered on the launcher.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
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
 * As an extension on LazyItemScope it can only be called from inside a lazy list item.
 */
@Composable
fun LazyItemScope.AvatarBackgroundItem(
    backgroundLauncher: ManagedActivityResultLauncher<String, Uri?>,
    backgroundUrl: MutableState<String>,
    uploading: MutableState<Boolean>,
    uploadType: MutableState<String?>
) {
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
            text = "背景",
            modifier = Modifier.fillMaxWidth(),
            color = LightTextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Default
        )

        // Clipping the box and the image with the same 12dp radius keeps the image corners flush
        // with the box border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(LightAccent)
                .border(0.5.dp, LightBorder, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            // An empty string is treated as "no background", so the placeholder icon is shown
            // instead of loading an image.
            if (backgroundUrl.value.isNotEmpty()) {
                // Crop scales the image to cover the whole box while keeping its aspect ratio,
                // trimming whatever overflows.
                AsyncImage(
                    model = backgroundUrl.value,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.AccountCircle,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = Color.White.copy(alpha = 0.6f)
                )
            }
        }

        // The button is disabled during any upload, but shows its loading state only for this one;
        // with uploading true and uploadType null or any value other than "background", it is
        // disabled without the spinner.
        DreamButton(
            text = "更换背景",
            enabled = !uploading.value,
            isLoading = uploading.value && uploadType.value == "background",
            onClick = { backgroundLauncher.launch("image/*") }
        )
    }
}
