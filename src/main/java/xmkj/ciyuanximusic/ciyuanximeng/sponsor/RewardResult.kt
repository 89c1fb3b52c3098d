/*
 * Immutable value grouping reward amount, quota, status string and message.
 */
package xmkj.ciyuanximusic.ciyuanximeng.sponsor

internal data class RewardResult(
    val amount: Double,
    val rewardQuota: Int,
    val rewardStatus: String,
    val msg: String
)
