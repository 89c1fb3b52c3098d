/*
 * Checks that a keyword containing "|||" is not stored by SearchHistoryManager.save, while a plain
 * keyword is.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Keeping, ordering and clearing the history go through the search page (search/SearchScreenTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchHistoryManagerTest {
    @Test
    fun aKeywordHoldingTheSeparatorIsNotKept() {
        val context = RuntimeEnvironment.getApplication()
        SearchHistoryManager.save(context, "晴天")
        // This keyword holds the separator, so get must return only 晴天, and the rejected save must
        // leave nothing behind.
        SearchHistoryManager.save(context, "a|||b")
        assertEquals(listOf("晴天"), SearchHistoryManager.get(context))
    }
}
