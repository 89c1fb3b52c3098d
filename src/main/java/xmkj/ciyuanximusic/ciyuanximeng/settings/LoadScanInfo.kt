/*
 * Fills two Compose states from LocalMusicScanner: the cached scan count, and a label showing the
 * last scan time as yyyy-MM-dd HH:mm. When that time is zero or below, the label says no scan has
 * run yet.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalMusicScanner

suspend fun loadScanInfo(
  cachedScanCount: MutableState<Int>,
  lastScanTimeText: MutableState<String>,
) {
  cachedScanCount.value = LocalMusicScanner.getCachedScanCount()
  val lastTime = LocalMusicScanner.getLastScanTime()
  lastScanTimeText.value =
    if (lastTime > 0) {
      val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
      "上次扫描 ${sdf.format(Date(lastTime))}"
    } else "尚未扫描"
}
