/*
 * Three filter choices, each carrying a display label string.
 */
package xmkj.ciyuanximusic.ciyuanximeng.log

enum class LogFilter(val label: String) {
    ALL("全部"),
    FOREGROUND("前台"),
    BACKGROUND("后台")
}
