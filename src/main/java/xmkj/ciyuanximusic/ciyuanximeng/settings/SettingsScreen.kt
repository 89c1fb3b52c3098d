package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// 浅色配色（设置页各行共用）
internal val LightCard = Color(0xFFFFFFFF)
internal val LightBorder = Color(0xFFE8E8F0)
internal val LightTextPrimary = Color(0xFF2A2A3A)
internal val LightTextSecondary = Color(0xFF6A6A8A)
internal val LightTextMuted = Color(0xFF9A9AB0)
internal val LightAccent = Color(0xFFFF6B8A)

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onAudioEffectLog: () -> Unit,
    onAccountSecurity: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onUserAgreement: () -> Unit,
    onFeedback: () -> Unit,
    onCacheClean: () -> Unit,
    onAudioQualityInfo: () -> Unit,
    onCrashLog: () -> Unit,
    onAudioEffect: () -> Unit,
    onNativeAudioEffect: () -> Unit,
    onMasterExport: () -> Unit,
    onSponsor: () -> Unit
) {
    PlaceholderScreen("设置")
}
