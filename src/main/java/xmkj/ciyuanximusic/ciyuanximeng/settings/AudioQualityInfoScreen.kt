/*
 * Shows a live monitor for the native audio effect chain. A coroutine polls
 * CiyuanxiNativeAudioEffectController every 100 ms for a JSON snapshot and copies each field into
 * Compose state, and the layout below re-renders from that state. The data flows one way, from the
 * poll into cards built with InfoCard: a spectrum chart, dBFS meters, an RMS-driven waveform,
 * parameter rows and a 10-band EQ readout. The drawing and bar helpers map raw values onto fixed
 * scales (0..1 for the spectrum, -60..0 dB for meters and waveform, -12..+12 dB for EQ) and clamp
 * anything outside them.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.player.CiyuanxiNativeAudioEffectController
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

/**
 * Dark palette shared by every card and chart on this screen; the accents are paired with specific
 * meters below, pink and orange for the peaks, cyan and green for RMS.
 */
private val DarkBg = Color(0xFF0F1115)
private val DarkCard = Color(0xFF1A1D24)
private val DarkCardLight = Color(0xFF22262F)
private val AccentCyan = Color(0xFF00E5FF)
private val AccentGreen = Color(0xFF00FF88)
private val AccentPink = Color(0xFFFF4081)
private val AccentOrange = Color(0xFFFFAB40)
private val TextPrimary = Color(0xFFE8EAED)
private val TextSecondary = Color(0xFF9AA0A6)

/**
 * One color per spectrum bar; drawSpectrumBars indexes this list modulo its size, so more than
 * eight values would reuse colors from the start.
 */
private val SpectrumColors = listOf(
    Color(0xFF00E5FF), Color(0xFF00B0FF), Color(0xFF448AFF), Color(0xFF69F0AE),
    Color(0xFFFFEB3B), Color(0xFFFFAB40), Color(0xFFFF5252), Color(0xFFFF4081)
)

/**
 * Axis labels under the spectrum, eight to match the eight values the poll accepts; they are
 * spread with SpaceBetween, not centered on each bar.
 */
private val FreqLabels = listOf("60", "150", "400", "1k", "2.4k", "6k", "12k", "20k")

@Composable
fun AudioQualityInfoScreen(onBack: () -> Unit) {
    // Enabled unconditionally, so system back always goes to onBack, the same as the toolbar
    // arrow.
    BackHandler(true) { onBack() }
    val screenInfo = rememberScreenInfo()

    // State mirrors of the snapshot fields; the meter values start at -60, the bottom of the meter
    // scale, so the bars are empty until the first successful poll.
    var activeMode by remember { mutableStateOf("标准/无损") }
    var enabled by remember { mutableStateOf(false) }
    var peakL by remember { mutableStateOf(-60f) }
    var peakR by remember { mutableStateOf(-60f) }
    var rmsL by remember { mutableStateOf(-60f) }
    var rmsR by remember { mutableStateOf(-60f) }
    // Arrays are replaced, never mutated in place: FloatArray equality is by reference, so only
    // assigning a new array registers as a state change and triggers recomposition.
    var spectrum by remember { mutableStateOf(FloatArray(8)) }

    var bassBoost by remember { mutableStateOf(0f) }
    var virtualizer by remember { mutableStateOf(0f) }
    var reverbWet by remember { mutableStateOf(0f) }
    var loudnessGain by remember { mutableStateOf(0f) }

    var eqBands by remember { mutableStateOf(FloatArray(10)) }

    // Keyed on Unit, so it starts once when the screen enters composition and is cancelled when it
    // leaves; delay is the suspension point where that cancellation takes effect.
    LaunchedEffect(Unit) {
        while (true) {
            delay(100)
            // Any failure in fetching or parsing is swallowed and the loop tries again 100 ms
            // later; fields assigned before the failing step keep their new values, the rest keep
            // their old ones.
            try {
                val json = CiyuanxiNativeAudioEffectController.getRealtimeAudioInfo()
                val jo = JSONObject(json)
                // The opt getters return the given default when a key is absent, so a missing
                // field resets that display to its idle value rather than keeping the previous
                // one.
                activeMode = jo.optString("activeMode", "标准/无损")
                enabled = jo.optBoolean("enabled", false)
                peakL = jo.optDouble("peakL", -60.0).toFloat()
                peakR = jo.optDouble("peakR", -60.0).toFloat()
                rmsL = jo.optDouble("rmsL", -60.0).toFloat()
                rmsR = jo.optDouble("rmsR", -60.0).toFloat()

                val specArr = jo.optJSONArray("spectrum")
                // A spectrum of any other length, or none, is ignored and the previous bars stay;
                // a single non-numeric entry becomes 0.
                if (specArr != null && specArr.length() == 8) {
                    spectrum = FloatArray(8) { specArr.optDouble(it, 0.0).toFloat() }
                }

                bassBoost = jo.optDouble("bassBoost", 0.0).toFloat()
                virtualizer = jo.optDouble("virtualizer", 0.0).toFloat()
                reverbWet = jo.optDouble("reverbWet", 0.0).toFloat()
                loudnessGain = jo.optDouble("loudnessGain", 0.0).toFloat()

                val eqArr = jo.optJSONArray("eqBands")
                // Same guard as the spectrum: exactly ten bands, or the old EQ values remain.
                if (eqArr != null && eqArr.length() == 10) {
                    eqBands = FloatArray(10) { eqArr.optDouble(it, 0.0).toFloat() }
                }
            } catch (_: Exception) {}
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(DarkBg),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .contentMaxWidth(screenInfo.contentMaxWidth)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = TextPrimary
                    )
                }
                Text(
                    text = "C语言音质监测",
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Takes the remaining width, so the status dot sits at the right edge.
                Spacer(Modifier.weight(1f))
                val statusColor = if (enabled) AccentGreen else Color(0xFF666666)
                // An 8 dp square clipped with 4 dp corners, which makes a circle; green while
                // enabled, grey otherwise.
                Box(
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .size(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(statusColor)
                )
            }

            InfoCard(title = "当前音质模式") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = activeMode,
                        color = AccentCyan,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    val statusText = if (enabled) "处理中" else "未启用"
                    val statusCol = if (enabled) AccentGreen else TextSecondary
                    Text(text = statusText, color = statusCol, fontSize = 12.sp)
                }
            }

            InfoCard(title = "实时频谱 (8段)") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The fixed 120 dp height gives drawSpectrumBars a bounded size to fill; the
                    // full height corresponds to magnitude 1.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        SpectrumChart(spectrum)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        FreqLabels.forEach { label ->
                            Text(text = label, color = TextSecondary, fontSize = 9.sp)
                        }
                    }
                    Text(
                        text = "Hz",
                        modifier = Modifier.align(Alignment.End),
                        color = TextSecondary,
                        fontSize = 9.sp
                    )
                }
            }

            InfoCard(title = "响度与峰值 (dBFS)") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    LoudnessBar("Peak L", peakL, AccentPink)
                    Spacer(Modifier.height(6.dp))
                    LoudnessBar("Peak R", peakR, AccentOrange)
                    Spacer(Modifier.height(6.dp))
                    LoudnessBar("RMS L", rmsL, AccentCyan)
                    Spacer(Modifier.height(6.dp))
                    LoudnessBar("RMS R", rmsR, AccentGreen)
                }
            }

            InfoCard(title = "实时波形 (RMS)") {
                // 80 dp tall; the waveform swings at most 40% of this height above and below the
                // midline, so it stays inside the box.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    WaveformChart(rmsL, rmsR)
                }
            }

            InfoCard(title = "音效参数") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Formats differ per parameter: whole numbers for bass and virtualizer, two
                    // decimals for reverb wet, one decimal for loudness gain.
                    ParamRow("低音增强", bassBoost, "%.0f")
                    Spacer(Modifier.height(4.dp))
                    ParamRow("空间音效", virtualizer, "%.0f")
                    Spacer(Modifier.height(4.dp))
                    ParamRow("混响湿度", reverbWet, "%.2f")
                    Spacer(Modifier.height(4.dp))
                    ParamRow("响度增益", loudnessGain, "%.1f")
                }
            }

            InfoCard(title = "EQ 10段均衡器") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // One row per band, labelled by the rule below: band 0 reads 60Hz and band 3
                    // reads 480Hz (60 shl 3).
                    eqBands.forEachIndexed { i, gain ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Band label: 60 Hz doubled per band
                            Text(
                                text = "${60 shl i}Hz",
                                modifier = Modifier.width(50.dp),
                                color = TextSecondary,
                                fontSize = 10.sp
                            )
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(DarkBg)
                            ) {
                                // Maps -12..+12 dB onto 0..1: 0 dB fills half the track and +6 dB
                                // gives (6+12)/24 = 0.75; gains outside the range are clamped, but
                                // the text still shows the raw value.
                                val barFrac = ((gain + 12f) / 24f).coerceIn(0f, 1f)
                                // The fill always grows from the left whatever the sign, so only
                                // the color (green for 0 and above, orange below) tells a boost
                                // from a cut.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(barFrac)
                                        .height(6.dp)
                                        .clip(RoundedCornerShape(3.dp))
                                        .background(if (gain >= 0) AccentGreen else AccentOrange)
                                )
                            }
                            // String.format uses the device's default locale, so the decimal
                            // separator may be a comma.
                            Text(
                                text = String.format("%.1fdB", gain),
                                modifier = Modifier.width(50.dp),
                                color = TextPrimary,
                                fontSize = 10.sp,
                                textAlign = TextAlign.End
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Wraps each section in a rounded card with a title. Modifier order matters here: the first
 * padding is the outer margin, outside the clip and background, and the second is the inner
 * spacing inside them.
 */
@Composable
private fun InfoCard(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(DarkCard)
            .padding(16.dp)
    ) {
        Text(
            text = title,
            color = TextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * Fills its parent and paints the bars behind an empty box, so the parent must give it a bounded
 * height, as the 120 dp box does.
 */
@Composable
private fun SpectrumChart(spectrum: FloatArray) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { drawSpectrumBars(spectrum) }
    )
}

/**
 * Splits the width into equal slots, one per value, and uses 20% of each slot as a gap split
 * evenly on both sides. At 320 px with 8 values, each slot is 40 px, the gap is 8 px and the bar
 * is 32 px, and bar 0 starts at x = 4. Returns early on an empty array to avoid dividing by zero.
 */
private fun DrawScope.drawSpectrumBars(spectrum: FloatArray) {
    val count = spectrum.size
    if (count == 0) return
    val barWidth = size.width / count
    val barGap = barWidth * 0.2f
    val actualBarWidth = barWidth - barGap

    spectrum.forEachIndexed { i, mag ->
        val m = mag.coerceIn(0f, 1f)
        // The magnitude is clamped to 0..1 first, so a bar never exceeds the chart height or gets
        // a negative height; y is measured down from the top, so bars grow up from the bottom
        // edge.
        val barHeight = size.height * m
        val x = i * barWidth + barGap / 2
        val y = size.height - barHeight

        val color = SpectrumColors[i % SpectrumColors.size]

        drawRoundRect(
            color = color,
            topLeft = Offset(x, y),
            size = Size(actualBarWidth, barHeight),
            cornerRadius = CornerRadius(2f, 2f)
        )

        // The white cap dot marks a bar's top only when the bar is taller than 4 px, so
        // near-silent bands show no dot.
        if (barHeight > 4f) {
            drawCircle(
                color = Color.White.copy(alpha = 0.6f),
                radius = 2f,
                center = Offset(x + actualBarWidth / 2, y)
            )
        }
    }
}

/**
 * Shows one dBFS level as a bar on a -60..0 dB scale, with the raw number printed beside it.
 */
@Composable
private fun LoudnessBar(label: String, db: Float, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.width(50.dp),
            color = TextSecondary,
            fontSize = 11.sp
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(DarkBg),
            contentAlignment = Alignment.TopStart
        ) {
            // -60 dB or lower gives an empty bar and 0 dB or above a full one; -15 dB gives
            // (-15+60)/60 = 0.75.
            val frac = ((db + 60f) / 60f).coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .fillMaxWidth(frac)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(color)
            )
        }
        Text(
            text = String.format("%.1f", db),
            modifier = Modifier.width(45.dp),
            color = TextPrimary,
            fontSize = 11.sp,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Animates a phase from 0 to 1 each second, restarting every time, and redraws the curves with it;
 * the curve shape is a drawn sine and cosine, and only its height follows the RMS values.
 */
@Composable
private fun WaveformChart(rmsL: Float, rmsR: Float) {
    val infiniteTransition = rememberInfiniteTransition(label = "waveform")
    val phase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { drawWaveform(rmsL, rmsR, phase) }
    )
}

/**
 * Draws 61 points per channel, at i = 0..60, in steps of width/60, so the last point lands exactly
 * on the right edge.
 */
private fun DrawScope.drawWaveform(rmsL: Float, rmsR: Float, phase: Float) {
    val midY = size.height / 2
    val segmentWidth = size.width / 60

    // The amplitude maps RMS -60..0 dB onto 0..40% of the height: -30 dB in an 80 px tall box
    // gives 0.5 * 80 * 0.4 = 16 px on each side of the midline.
    val ampL = ((rmsL + 60f) / 60f).coerceIn(0f, 1f) * size.height * 0.4f
    val pathL = Path()
    for (i in 0..60) {
        val x = i * segmentWidth
        // phase * 6.28 shifts the curve by about one full cycle per second, so the restart from 1
        // back to 0 barely jumps; the left channel advances 0.3 rad per point.
        val angle = (i * 0.3f + phase * 6.28f)
        val y = midY + ampL * kotlin.math.sin(angle.toDouble()).toFloat()
        if (i == 0) pathL.moveTo(x, y) else pathL.lineTo(x, y)
    }
    drawPath(pathL, AccentCyan, style = Stroke(2f))

    val ampR = ((rmsR + 60f) / 60f).coerceIn(0f, 1f) * size.height * 0.4f
    val pathR = Path()
    for (i in 0..60) {
        val x = i * segmentWidth
        // The right channel uses cosine with a 0.25 rad step, so it stays visibly offset from the
        // left one and differently spaced.
        val angle = (i * 0.25f + phase * 6.28f)
        val y = midY + ampR * kotlin.math.cos(angle.toDouble()).toFloat()
        if (i == 0) pathR.moveTo(x, y) else pathR.lineTo(x, y)
    }
    drawPath(pathR, AccentPink, style = Stroke(2f))
}

/**
 * Puts the label on the left and the value, formatted with the given pattern, on the right; the
 * pattern must take one float argument, or String.format throws during composition.
 */
@Composable
private fun ParamRow(label: String, value: Float, fmt: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = TextSecondary, fontSize = 13.sp)
        Text(
            text = String.format(fmt, value),
            color = AccentGreen,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
