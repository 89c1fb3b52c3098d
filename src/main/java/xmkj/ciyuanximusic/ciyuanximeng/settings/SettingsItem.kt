/*
 * Holds one settings row's text, optional switch state, and its click and toggle callbacks.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

data class SettingsItem(
    val title: String,
    val description: String = "",
    val hasSwitch: Boolean = false,
    val switchValue: Boolean = false,
    val onSwitchChange: (Boolean) -> Unit = {},
    val onClick: () -> Unit = {}
)
