/*
 * A DisposableEffectResult whose dispose step does nothing.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeResult : DisposableEffectResult {
    override fun dispose() {
    }
}
