/*
 * Builds a rounded settings card with three tappable rows: two audio-effect entries and a master
 * export entry. During composition it reads the player's current quality and the native effect
 * controller's master state once, and uses them only to choose the subtitles of the two effect
 * rows. Each effect row's click handler re-reads the same state at tap time. In master mode the
 * tap shows a Dynamic Island message instead of calling the constructor callback. The export row
 * has no such check and always forwards its click.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.player.CiyuanxiNativeAudioEffectController
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * 音效设置入口：母带模式下禁用手动音效（点击时灵动岛提示）
 */
class SettingsScreenItemContent(
    private val onAudioEffectClick: () -> Unit,
    private val onNativeAudioEffectClick: () -> Unit,
    private val onMasterExportClick: () -> Unit
) {
    /**
     * Declared as an operator extension on LazyItemScope, so inside a lazy list item the caller
     * can invoke an instance like a function to emit the card.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        val currentQuality = MusicPlayer.currentQuality
        // Master counts as on when the quality is either of the two master enum values, or when
        // the controller reports any master mode active. For example, a non-master quality with an
        // active master mode still yields isMasterDisabled = true.
        val isMasterQuality = currentQuality == MusicSourceService.Quality.CIYUANXI_MASTER ||
            currentQuality == MusicSourceService.Quality.ZHEN_MASTER
        // 母带激活状态，用于显示手动音效不可用
        val isMasterActive = CiyuanxiNativeAudioEffectController.isAnyMasterModeActive()
        // Only drives the subtitle text; the rows themselves stay clickable either way.
        val isMasterDisabled = isMasterQuality || isMasterActive

        // clip comes before background so the card fill follows the 18dp rounded corners, and the
        // border reuses the same shape so its outline lines up with the clip.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(LightCard)
                .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
        ) {
            // clickable is applied before padding, so the touch target covers the padded area as
            // well as the content.
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // 判断当前是否处于母带模式
                    val q = MusicPlayer.currentQuality
                    // Recomputed inside the lambda rather than reusing isMasterDisabled from
                    // composition, so the decision uses the state at the moment of the tap.
                    val master = q == MusicSourceService.Quality.CIYUANXI_MASTER ||
                        q == MusicSourceService.Quality.ZHEN_MASTER ||
                        CiyuanxiNativeAudioEffectController.isAnyMasterModeActive()
                    // The master-mode branch only shows a message and swallows the tap;
                    // onAudioEffectClick is never reached here.
                    if (master) {
                        DynamicIslandHost.show("母带模式下，该音效不可用 (｡•́︿•̀｡)")
                    } else {
                        onAudioEffectClick()
                    }
                }.padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 32dp icon tile, clipped to 9dp corners before the gradient is painted so the
                // gradient stays inside the rounded tile.
                Box(modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp))
                    .background(Brush.linearGradient(listOf(DreamPurple, DreamBlue))),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Star, null, modifier = Modifier.size(18.dp), tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) lets the text column take all remaining width, which pushes the
                // trailing arrow to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text("惜梦音效", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = LightTextPrimary,
                        fontFamily = FontFamily.Default)
                    // The subtitle swaps to the unavailable notice whenever isMasterDisabled is
                    // true at composition.
                    Text(
                        if (isMasterDisabled) "母带模式下不可用" else "AI智能音效，沉浸式体验",
                        fontSize = 11.sp, color = LightTextSecondary, fontFamily = FontFamily.Default
                    )
                }
                Icon(IconsEx.ArrowRight(), null, modifier = Modifier.size(18.dp), tint = LightTextMuted)
            }
            // Inset by 16dp on both sides to match the rows' horizontal padding, so the line
            // aligns with row content rather than the card edge.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = LightBorder)
            // Same tap-time master gate as the first row, but it forwards to
            // onNativeAudioEffectClick.
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // 判断当前是否处于母带模式
                    val q = MusicPlayer.currentQuality
                    val master = q == MusicSourceService.Quality.CIYUANXI_MASTER ||
                        q == MusicSourceService.Quality.ZHEN_MASTER ||
                        CiyuanxiNativeAudioEffectController.isAnyMasterModeActive()
                    if (master) {
                        DynamicIslandHost.show("母带模式下，该音效不可用 (｡•́︿•̀｡)")
                    } else {
                        onNativeAudioEffectClick()
                    }
                }.padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same two colours as the first tile in reverse order, so the two effect icons are
                // visually distinct while sharing the Star glyph.
                Box(modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp))
                    .background(Brush.linearGradient(listOf(DreamBlue, DreamPurple))),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Star, null, modifier = Modifier.size(18.dp), tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("次惜音效实验室", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = LightTextPrimary,
                        fontFamily = FontFamily.Default)
                    Text(
                        if (isMasterDisabled) "母带模式下不可用" else "C++原生引擎，极致音质体验",
                        fontSize = 11.sp, color = LightTextSecondary, fontFamily = FontFamily.Default
                    )
                }
                Icon(IconsEx.ArrowRight(), null, modifier = Modifier.size(18.dp), tint = LightTextMuted)
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = LightBorder)
            // 母带导出入口 - 入口常驻
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    // No master check here, so this callback fires whatever the current quality or
                    // master state is.
                    onMasterExportClick()
                }.padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp))
                    .background(Brush.linearGradient(listOf(LightAccent, AccentGold))),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.GraphicEq, null, modifier = Modifier.size(18.dp), tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("母带导出", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = LightTextPrimary,
                        fontFamily = FontFamily.Default)
                    // Fixed subtitle, independent of isMasterDisabled, matching the ungated click.
                    Text("本地歌曲转化为母带音质并导出", fontSize = 11.sp, color = LightTextSecondary,
                        fontFamily = FontFamily.Default)
                }
                Icon(IconsEx.ArrowRight(), null, modifier = Modifier.size(18.dp), tint = LightTextMuted)
            }
        }
    }
}
