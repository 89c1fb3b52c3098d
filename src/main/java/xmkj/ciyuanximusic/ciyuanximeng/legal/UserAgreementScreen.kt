/*
 * Shows a full-screen, light-themed agreement page: a fixed top bar with a round back button and a
 * title, above a scrolling white card whose contents come from UserAgreementText. The system back
 * gesture and the button both call the same onBack callback, so the caller decides where
 * navigation goes. The colour constants and the three small internal composables give agreement
 * content a shared style for headings, body text and gaps.
 */
package xmkj.ciyuanximusic.ciyuanximeng.legal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

// 硬编码颜色
private val LightBg = Color(0xFFFAFAFF)
private val LightCard = Color(0xFFFFFFFF)
private val LightBorder = Color(0xFFE8E8F0)
internal val LightTextPrimary = Color(0xFF2A2A3A)
private val LightTextSecondary = Color(0xFF6A6A8A)
internal val LightTextMuted = Color(0xFF9A9AB0)
/**
 * Of the shown code, only the section headings use this accent colour.
 */
private val LightAccent = Color(0xFFFF6B8A)

@Composable
fun UserAgreementScreen(
    onBack: () -> Unit
) {
    var animReady by remember { mutableStateOf(false) }
    // This is a state object, and its value is read inside the effect below when that effect
    // starts.
    val animOn = PageAnimationSettings.enabled
    val screenInfo = rememberScreenInfo()
    // With the Unit key, this effect runs once each time the screen enters composition. With
    // animations on, animReady turns true after an 80 ms pause; with them off, it turns true at
    // once.
    LaunchedEffect(Unit) {
        if (animOn.value) delay(80)
        animReady = true
    }

    // While this screen is composed, the system back gesture is caught here and sent to onBack,
    // the same as a tap on the top-bar button.
    BackHandler { onBack() }

    // The TopCenter alignment centres the width-capped column, so on a wide screen the background
    // shows on both sides.
    Box(
        modifier = Modifier.fillMaxSize().background(LightBg),
        contentAlignment = Alignment.TopCenter
    ) {
        // fillMaxSize is applied first, and then contentMaxWidth limits the width to the value
        // from screenInfo.
        Column(
            modifier = Modifier.fillMaxSize().contentMaxWidth(screenInfo.contentMaxWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(screenInfo.topBarHeight)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // clip comes before background and clickable, so the fill and the press ripple
                // both stay inside the 36 dp circle.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(LightCard)
                        .border(0.5.dp, LightBorder, CircleShape)
                        .clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) {
                    // A 20 dp icon in the 36 dp circle leaves 8 dp on every side. The
                    // contentDescription is what accessibility services read aloud.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        modifier = Modifier.size(20.dp),
                        tint = LightTextPrimary
                    )
                }
                // The 10 dp start padding is the only gap between the back button and the title,
                // because the row uses Arrangement.Start.
                Text(
                    text = "用户协议",
                    modifier = Modifier.padding(start = 10.dp),
                    color = LightTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // 内容
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = screenInfo.horizontalPadding, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // verticalScroll is applied before padding on the enclosing column, so the 12 dp
                // top and bottom margins scroll together with this card.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = LightCard
                ) {
                    // The whole agreement, ten sections and a footer.
                    UserAgreementText.lambda_1()
                }
            }
        }
    }
}

/**
 * Section heading in the accent colour, with 4 dp above it and 6 dp below it to separate it from
 * the body text.
 */
@Composable
internal fun AgreeSection(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
        color = LightAccent,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Body text in 13 sp with a 20 sp line height, which gives long paragraphs extra space between
 * lines.
 */
@Composable
internal fun AgreeText(content: String) {
    Text(
        text = content,
        color = LightTextSecondary,
        fontSize = 13.sp,
        lineHeight = 20.sp
    )
}

/**
 * An empty 12 dp square, so it adds a 12 dp gap in a Column and the same gap in a Row.
 */
@Composable
internal fun SectionSpacer() {
    Box(modifier = Modifier.size(12.dp))
}
