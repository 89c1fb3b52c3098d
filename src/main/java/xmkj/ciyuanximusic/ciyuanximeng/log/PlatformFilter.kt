/*
 * Platform choices; each non-ALL entry's tag equals its label.
 */
package xmkj.ciyuanximusic.ciyuanximeng.log

enum class PlatformFilter(val label: String, val tag: String) {
    ALL("全部", ""),
    KG("酷狗", "酷狗"),
    TX("QQ", "QQ"),
    KW("酷我", "酷我"),
    MG("咪咕", "咪咕"),
    WY("网易", "网易")
}
