/*
 * Enumerates three device classes with two convenience checks.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

/**
 * 设备类型枚举
 * - PHONE：手机
 * - TABLET：平板
 * - TV：电视/盒子
 */
enum class DeviceType {
    PHONE,
    TABLET,
    TV;

    /**
     * Any non-phone type passes, so TV counts too.
     */
    fun isTabletOrLarger(): Boolean = this != PHONE
    fun isTv(): Boolean = this == TV
}
