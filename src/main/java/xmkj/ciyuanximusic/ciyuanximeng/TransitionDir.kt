/*
 * Enumerates exactly two directions, Forward and Backward, with no extra data.
 */
package xmkj.ciyuanximusic.ciyuanximeng

// 方向枚举
enum class TransitionDir {
    Forward,
    Backward
}
