package xmkj.ciyuanximusic.ciyuanximeng.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app draws its own light pastel colours; the theme only gives Material parts a matching base.
@Composable
fun CiyuanximengTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFFFF8FA3), secondary = Color(0xFFB58FFF)),
        content = content
    )
}
