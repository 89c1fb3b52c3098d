package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.compose.ui.graphics.Color

// 浅色配色（设置页各行共用）
internal val LightCard = Color(0xFFFFFFFF)
internal val LightBorder = Color(0xFFE8E8F0)
internal val LightTextPrimary = Color(0xFF2A2A3A)
internal val LightTextSecondary = Color(0xFF6A6A8A)
internal val LightTextMuted = Color(0xFF9A9AB0)
internal val LightAccent = Color(0xFFFF6B8A)
