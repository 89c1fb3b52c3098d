/*
 * Wraps a call to playScreenSwitchHandler as a String-taking function object, so a quality label
 * can be handed in later while the flags, scope and states stay fixed.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 音质切换回调：把捕获的开关快照、协程作用域和状态连同所选标签一起转交给切换处理函数。
 */
class PlayScreenSwitchLambda(
    private val flag0: Boolean,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val scope: CoroutineScope,
    private val state0: MutableState<Boolean>,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<Boolean>,
    private val state3: MutableState<Boolean>,
    private val state4: MutableState<Boolean>,
    private val state5: MutableState<Boolean>,
    private val state6: MutableState<Boolean>
) : (String) -> Any? {
    /**
     * Arguments go positionally in constructor order with label last, and the handler's result is
     * returned unchanged as Any?.
     */
    override fun invoke(label: String): Any? = playScreenSwitchHandler(
        flag0,
        flag1,
        flag2,
        flag3,
        flag4,
        scope,
        state0,
        state1,
        state2,
        state3,
        state4,
        state5,
        state6,
        label
    )
}
