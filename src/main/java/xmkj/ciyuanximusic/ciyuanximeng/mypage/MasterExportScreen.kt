/*
 * Shows DownloadManagerScreen with onBack passed through unchanged and its second argument fixed
 * at 1.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.Composable

@Composable
fun MasterExportScreen(onBack: () -> Unit) {
    DownloadManagerScreen(onBack, 1)
}
