/*
 * Builds the five account-security entries and hands them to EntryCard as one lazy-list item. Each
 * entry's click lambda writes a sub page key into the shared currentPage state passed in, so the
 * screen that holds that state decides what to show.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AccountSecurityEntries(
    private val currentPage: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each entry switches the account security screen to its sub page
        val entries = listOf(
            EntryItem(Icons.Filled.Person, "修改用户名", "设置你的专属昵称", remember { { currentPage.value = "username" } }),
            EntryItem(Icons.Filled.Edit, "修改个性签名", "展示你的个性态度", remember { { currentPage.value = "signature" } }),
            EntryItem(Icons.Filled.AccountCircle, "头像与背景", "设置个性化形象", remember { { currentPage.value = "avatar" } }),
            EntryItem(Icons.Filled.Lock, "修改密码", "定期更换更安全", remember { { currentPage.value = "password" } }),
            EntryItem(Icons.Filled.Info, "账号信息", "查看账号详情", remember { { currentPage.value = "info" } })
        )
        EntryCard(entries)
    }
}
