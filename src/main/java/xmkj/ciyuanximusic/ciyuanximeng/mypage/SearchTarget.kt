/*
 * Marks which side a search targets, or None for neither.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

internal enum class SearchTarget { None, Left, Right }
