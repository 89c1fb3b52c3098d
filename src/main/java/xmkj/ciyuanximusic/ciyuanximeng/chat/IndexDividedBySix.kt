/*
 * Maps an index to its integer quotient by six, truncating toward zero.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

internal object IndexDividedBySix : Function1<Int, Int> {
    override fun invoke(it: Int): Int = it / 6
}
