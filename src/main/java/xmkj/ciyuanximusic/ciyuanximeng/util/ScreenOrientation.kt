/*
 * rememberScreenInfo picks LANDSCAPE only when width exceeds height.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

enum class ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
