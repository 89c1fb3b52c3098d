/*
 * Draws a white 44 dp top bar below the status bar. It shows the current lyric while a track
 * plays, or otherwise a clock with a welcome line, plus an optional back button and a faint
 * gradient underline. One LaunchedEffect first sets the flag that starts the entrance fade and
 * bounce, then refreshes the clock once a second. Track, play state and lyric are read from
 * MusicPlayer when the bar composes. AnimatedContent plays a transition whenever the shown lyric
 * or minute string changes.
 */
package xmkj.ciyuanximusic.ciyuanximeng.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

private val DreamWhite = Color.White
/**
 * Pink, blue and purple are used only in the underline gradient, each at 20% alpha between
 * transparent ends.
 */
private val DreamPink = Color(0xFFFF8FA3)
private val DreamBlue = Color(0xFF8FB8FF)
private val DreamPurple = Color(0xFFB580FF)

/**
 * Public, unlike the other colors; here it colors the lyric, the clock while a track plays, and
 * the back icon.
 */
val DreamText = Color(0xFF3A3A4A)
/**
 * Dimmed clock color, used when nothing is playing.
 */
private val DreamTextLight = Color(0xFF8A8A9A)

/**
 * 顶部栏（整合歌词显示）
 * @param showLyric 是否显示歌词（默认 true）
 * @param onBack 返回按钮点击事件
 */
@Composable
fun TopBarWithLyric(
    showLyric: Boolean = true,
    onBack: (() -> Unit)? = null
) {
    // State compares strings by equality, so assigning the same "HH:mm" every second leaves the
    // target unchanged and no transition runs until the minute actually changes.
    var currentTime by remember { mutableStateOf(getCurrentTime()) }
    // Starts false, so the first frame shows the bar at alpha 0 and scale 0.85; setting it true
    // drives both animations below.
    var enterAnim by remember { mutableStateOf(false) }

    // Keyed on Unit, so it starts once per composition of the bar; leaving composition cancels the
    // coroutine and ends the endless loop.
    LaunchedEffect(Unit) {
        // Together with barAlpha's own 80 ms delay, the fade starts about 140 ms after the bar
        // first appears.
        delay(60)
        enterAnim = true

        // One-second polling means a new minute shows at most about a second after the system
        // clock turns over.
        while (true) {
            kotlinx.coroutines.delay(1000)
            currentTime = getCurrentTime()
        }
    }

    // Fades from 0 to 1 over 500 ms after an 80 ms delay.
    val barAlpha by animateFloatAsState(
        targetValue = if (enterAnim) 1f else 0f,
        animationSpec = tween(500, delayMillis = 80),
        label = "barAlpha"
    )

    // A damping ratio of 0.5 lets the scale overshoot past 1 before settling, giving the entrance
    // a bounce.
    val barScale by animateFloatAsState(
        targetValue = if (enterAnim) 1f else 0.85f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
        label = "barScale"
    )

    // These three values decide the branch below: all must point to a playing track for the lyric
    // to appear.
    val track = MusicPlayer.currentTrack
    val isPlaying = MusicPlayer.isPlaying
    val lyric = MusicPlayer.currentLyric

    // 主顶部栏
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(barAlpha)
            .scale(barScale)
    ) {
        // Status bar padding comes before the height and background, so only the 44 dp strip is
        // painted white and the status bar area stays uncovered.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(44.dp)
                .background(DreamWhite),
            contentAlignment = Alignment.Center
        ) {
            when {
                // A paused track, a missing track or showLyric = false all fall back to the clock.
                showLyric && track != null && isPlaying -> {
                    // A new animation runs each time the lyric string differs from the one shown.
                    AnimatedContent(
                        targetState = lyric,
                        transitionSpec = {
                            val enterDuration = 420
                            val exitDuration = 320
                            val enterDelay = 80

                            (scaleIn(
                                animationSpec = keyframes {
                                    // Scale goes from 0.6 to 1.12 at 180 ms, dips to 0.97 at 280
                                    // ms and settles at 1 at 420 ms. The fade starts 80 ms late,
                                    // and the line springs up from a third of its height below.
                                    // Meanwhile the old line shrinks to 0.5, fades out and slides
                                    // up a third over 320 ms.
                                    durationMillis = enterDuration
                                    0.6f at 0
                                    1.12f at 180
                                    0.97f at 280
                                    1f at enterDuration
                                },
                                initialScale = 0.6f
                            ) + fadeIn(
                                animationSpec = tween(enterDuration, delayMillis = enterDelay)
                            ) + slideInVertically(
                                animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f)
                            ) { it / 3 })
                                    .togetherWith(
                                        scaleOut(
                                            animationSpec = tween(exitDuration),
                                            targetScale = 0.5f
                                        ) + fadeOut(
                                            animationSpec = tween(exitDuration)
                                        ) + slideOutVertically(
                                            animationSpec = tween(exitDuration)
                                        ) { -it / 3 }
                                    )
                        },
                        label = "LyricTransition"
                    ) { displayLyric ->
                        Text(
                            text = displayLyric,
                            modifier = Modifier.padding(horizontal = 48.dp),
                            color = DreamText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                    }
                }
                else -> {
                    // With lyrics turned off but a track playing, the clock uses the darker color.
                    val textColor = if (isPlaying && track != null) DreamText else DreamTextLight
                    // Here the new time fades in over 300 ms while the old one fades out in 200
                    // ms.
                    AnimatedContent(
                        targetState = currentTime,
                        transitionSpec = {
                            fadeIn(animationSpec = tween(300))
                                .togetherWith(fadeOut(animationSpec = tween(200)))
                        },
                        label = "TimeTransition"
                    ) { displayTime ->
                        Text(
                            text = "$displayTime  欢迎次元人来到次元惜！",
                            modifier = Modifier.padding(horizontal = 48.dp),
                            color = textColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                    }
                }
            }

            // 返回按钮（居左）
            if (onBack != null) {
                // Starts 8 dp from the edge and is 36 dp wide, so it ends 44 dp in. That is inside
                // the 48 dp horizontal padding both texts use, so centered text never runs under
                // it.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 8.dp)
                        .size(36.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) {
                    // The auto-mirrored arrow flips to point right in right-to-left layouts.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        modifier = Modifier.size(22.dp),
                        tint = DreamText
                    )
                }
            }
        }

        // 底部渐变线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            DreamPink.copy(alpha = 0.20f),
                            DreamPurple.copy(alpha = 0.20f),
                            DreamBlue.copy(alpha = 0.20f),
                            Color.Transparent
                        )
                    )
                )
        )
    }
}

/**
 * Creates a new formatter on each call and uses the device locale with a 24-hour pattern,
 * producing strings such as 09:05 or 21:30.
 */
private fun getCurrentTime(): String {
    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
    return sdf.format(Date())
}
