/*
 * Renders the body of the chat settings screen from state holders the caller passes in. While
 * loading is true it shows a centred spinner; otherwise it shows a scrolling list of channel info,
 * members, any managers and a footer. The class itself writes only remarkInput and editingMember,
 * when a manager row is tapped. Because invoke extends AnimatedVisibilityScope, it can only be
 * called from inside an animated visibility or content scope.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi
import xmkj.ciyuanximusic.ciyuanximeng.util.ScreenInfo

internal class ChatSettingsAnimatedContent(
    private val screenInfo: ScreenInfo,
    private val isAdminOrSuper: Boolean,
    private val myCiyuanxiId: String,
    private val onMemberListClick: () -> Unit,
    private val remarks: Map<String, String>,
    private val loading: MutableState<Boolean>,
    private val members: SnapshotStateList<ChatApi.Member>,
    private val channelInfo: MutableState<ChatApi.ChannelInfo?>,
    private val channelRemark: MutableState<String?>,
    private val channelNameInput: MutableState<String>,
    private val editingChannelName: MutableState<Boolean>,
    private val channelRemarkInput: MutableState<String>,
    private val editingChannelRemark: MutableState<Boolean>,
    private val remarkInput: MutableState<String>,
    private val editingMember: MutableState<ChatApi.Member?>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // loading is snapshot state, so flipping it recomposes this block and swaps the spinner
        // for the list.
        if (loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(32.dp), color = LightAccent, strokeWidth = 2.5.dp)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = screenInfo.horizontalPadding, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The channel section gets the current values together with their input and
                // editing holders; this class does not read those holders itself.
                item { ChannelInfoSection(members, isAdminOrSuper, channelInfo, channelRemark, channelNameInput, editingChannelName, channelRemarkInput, editingChannelRemark) }
                item { MembersHeaderSection(members) }
                item { MemberListSection(members, myCiyuanxiId, onMemberListClick) }
                // Managers are members with an e-mail and an admin or super_admin role
                val managers = members.filter { it.email.isNotBlank() && (it.role == "super_admin" || it.role == "admin") }
                if (managers.isNotEmpty()) { item { ManagersHeader() }
                    // Rows are keyed by ciyuanxiId so each keeps its identity as the list changes;
                    // LazyColumn throws if two managers share an id.
                    items(managers, key = { it.ciyuanxiId }) { mgr -> ManagerItem(mgr, remarks[mgr.ciyuanxiId] ?: "", mgr.ciyuanxiId == myCiyuanxiId, {
                        // Tapping your own row does nothing. For anyone else, the input is filled
                        // with their existing remark, or an empty string if there is none, before
                        // editingMember is set.
                        if (mgr.ciyuanxiId != myCiyuanxiId) {
                            remarkInput.value = remarks[mgr.ciyuanxiId] ?: ""
                            editingMember.value = mgr
                        }
                    }) } }
                // The footer is added whether or not any managers are listed.
                item { MembersFooter() }
            }
        }
    }
}
