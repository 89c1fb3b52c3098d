/*
 * Holds the screen class, orientation, raw dp size and per-class layout and font sizes; when
 * rememberScreenInfo builds it, orientation and isLandscape come from one comparison and always
 * agree.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

data class ScreenInfo(
    val deviceType: DeviceType,
    val orientation: ScreenOrientation,
    val widthDp: Dp,
    val heightDp: Dp,
    val isLandscape: Boolean,
    val contentMaxWidth: Dp,
    val gridColumns: Int,
    val cardMinSize: Dp,
    val topBarHeight: Dp,
    val coverSize: Dp,
    val horizontalPadding: Dp,
    val navBarHeight: Dp,
    val navBarMaxWidth: Dp,
    val listItemCoverSize: Dp,
    val buttonHeight: Dp,
    val titleFontSize: TextUnit,
    val bodyFontSize: TextUnit
)
