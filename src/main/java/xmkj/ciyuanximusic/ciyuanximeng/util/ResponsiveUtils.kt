/*
 * Reads the current configuration's screen width and height in dp, sorts the screen into PHONE,
 * TABLET or TV by width alone, and turns that into one ScreenInfo holding a fixed set of layout
 * and font sizes. Composables call rememberScreenInfo to get that set, which is rebuilt only when
 * the size changes. They can pass its contentMaxWidth or navBarMaxWidth to the contentMaxWidth
 * modifier, which skips the unbounded phone value.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun rememberScreenInfo(): ScreenInfo {
    val configuration = LocalConfiguration.current
    val widthDp = configuration.screenWidthDp.dp
    val heightDp = configuration.screenHeightDp.dp
    // The test is strictly greater, so a square screen counts as portrait; landscape changes
    // values only in the phone branches and the tablet column count.
    val isLandscape = widthDp > heightDp

    // Only width decides the class: 599dp is PHONE, 600 to 839 is TABLET, and 840 and up is TV, so
    // a screen 891 by 411 dp gets TV values with 4 columns.
    val deviceType = when {
        widthDp < 600.dp -> DeviceType.PHONE
        widthDp < 840.dp -> DeviceType.TABLET
        else -> DeviceType.TV
    }

    // deviceType and isLandscape both follow from the two sizes, so the block runs again only when
    // width or height changes and otherwise returns the same ScreenInfo instance.
    return remember(widthDp, heightDp, deviceType, isLandscape) {
        val contentMaxWidth = when (deviceType) {
            DeviceType.PHONE -> Dp.Infinity
            DeviceType.TABLET -> 720.dp
            DeviceType.TV -> 1200.dp
        }

        val gridColumns = when (deviceType) {
            DeviceType.PHONE -> if (isLandscape) 3 else 2
            DeviceType.TABLET -> if (isLandscape) 4 else 3
            DeviceType.TV -> 4
        }

        // TV and TABLET are tested before isLandscape, so the orientation case is reached only by
        // phones: 780 by 360 dp gives 120dp, while 360 by 780 gives 160dp.
        val cardMinSize = when {
            deviceType == DeviceType.TV -> 220.dp
            deviceType == DeviceType.TABLET -> 180.dp
            isLandscape -> 120.dp
            else -> 160.dp
        }

        val topBarHeight = when (deviceType) {
            DeviceType.PHONE -> 44.dp
            DeviceType.TABLET -> 52.dp
            DeviceType.TV -> 60.dp
        }

        val coverSize = when {
            deviceType == DeviceType.TV -> 360.dp
            deviceType == DeviceType.TABLET -> 300.dp
            isLandscape -> 180.dp
            else -> 260.dp
        }

        val horizontalPadding = when (deviceType) {
            DeviceType.PHONE -> if (isLandscape) 10.dp else 16.dp
            DeviceType.TABLET -> 24.dp
            DeviceType.TV -> 32.dp
        }

        val navBarHeight = when (deviceType) {
            DeviceType.PHONE -> if (isLandscape) 48.dp else 56.dp
            DeviceType.TABLET -> 64.dp
            DeviceType.TV -> 72.dp
        }

        val navBarMaxWidth = when (deviceType) {
            DeviceType.PHONE -> Dp.Infinity
            DeviceType.TABLET -> 600.dp
            DeviceType.TV -> 800.dp
        }

        val listItemCoverSize = when {
            deviceType == DeviceType.TV -> 64.dp
            deviceType == DeviceType.TABLET -> 56.dp
            isLandscape -> 40.dp
            else -> 48.dp
        }

        val buttonHeight = when (deviceType) {
            DeviceType.PHONE -> 50.dp
            DeviceType.TABLET -> 56.dp
            DeviceType.TV -> 60.dp
        }

        val titleFontSize = when (deviceType) {
            DeviceType.PHONE -> 18.sp
            DeviceType.TABLET -> 20.sp
            DeviceType.TV -> 24.sp
        }

        val bodyFontSize = when (deviceType) {
            DeviceType.PHONE -> 14.sp
            DeviceType.TABLET -> 15.sp
            DeviceType.TV -> 16.sp
        }

        ScreenInfo(
            deviceType = deviceType,
            orientation = if (isLandscape) ScreenOrientation.LANDSCAPE else ScreenOrientation.PORTRAIT,
            widthDp = widthDp,
            heightDp = heightDp,
            isLandscape = isLandscape,
            contentMaxWidth = contentMaxWidth,
            gridColumns = gridColumns,
            cardMinSize = cardMinSize,
            topBarHeight = topBarHeight,
            coverSize = coverSize,
            horizontalPadding = horizontalPadding,
            navBarHeight = navBarHeight,
            navBarMaxWidth = navBarMaxWidth,
            listItemCoverSize = listItemCoverSize,
            buttonHeight = buttonHeight,
            titleFontSize = titleFontSize,
            bodyFontSize = bodyFontSize
        )
    }
}

/**
 * Phones get Dp.Infinity for both max widths; its infinite value, like the NaN of an unspecified
 * Dp, fails isFinite, so no width cap is added.
 */
fun Modifier.contentMaxWidth(maxWidth: Dp): Modifier {
    // An unbounded width leaves the modifier unchanged
    if (!maxWidth.value.isFinite()) return this
    return this.widthIn(max = maxWidth)
}
