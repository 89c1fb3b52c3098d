/*
 * Shows a card, placed as a lazy-list item, where the user sets the personal background blur with
 * a slider from 0 to 30. While the user drags, the slider changes only a local Compose state, so
 * the value label under it updates live. When the drag ends, the value is saved to UserSession and
 * a toast is shown. The local state is keyed on UserSession.dataVersion, so a change in session
 * data throws away the local value and starts again from the stored blur.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * The context is kept only so the confirmation toast can be shown.
 */
class AvatarBlurItem(private val context: Context) {

    @Composable
    fun LazyItemScope.Content() {
        // sessionBlur only seeds currentBlur. Because remember is keyed on dataVersion alone, a
        // new backgroundBlur arriving with an unchanged dataVersion leaves the old local value in
        // place.
        val sessionBlur = UserSession.backgroundBlur
        val dataVersion = UserSession.dataVersion
        // Re-read the stored blur whenever the session data changes
        var currentBlur by remember(dataVersion) { mutableFloatStateOf(sessionBlur) }
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(LightCard).border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "个性背景模糊度",
                color = LightTextSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Default
            )
            // Saving and the toast happen once per gesture, in onValueChangeFinished, not on every
            // step of the drag.
            DreamBlurSlider(
                blur = currentBlur,
                onBlurChange = { currentBlur = it },
                onValueChangeFinished = {
                    UserSession.updateBackgroundBlur(currentBlur)
                    Toast.makeText(context, "模糊度已更新", Toast.LENGTH_SHORT).show()
                },
                valueRange = 0f..30f
            )
            // toInt truncates toward zero, so a blur of 12.9 is shown as 12.
            Text(
                "当前：${currentBlur.toInt()}dp",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = LightTextSecondary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Default
            )
        }
    }
}
