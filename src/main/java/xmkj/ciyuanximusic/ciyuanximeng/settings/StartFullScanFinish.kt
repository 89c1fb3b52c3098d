/*
 * Completes a successful full scan by passing the found count to onFinish.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

internal suspend fun startFullScanFinish(
    onFinish: (Int) -> Unit,
    count: Int
) {
    onFinish(count)
}
