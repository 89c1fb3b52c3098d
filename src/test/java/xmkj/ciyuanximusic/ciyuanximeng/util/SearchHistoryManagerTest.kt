package xmkj.ciyuanximusic.ciyuanximeng.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchHistoryManagerTest {
    @Test
    fun keepsNewestFirstWithoutDuplicatesAndClears() {
        val context = RuntimeEnvironment.getApplication()
        SearchHistoryManager.save(context, "晴天")
        SearchHistoryManager.save(context, "稻香")
        SearchHistoryManager.save(context, "晴天")
        SearchHistoryManager.save(context, "a|||b")
        assertEquals(listOf("晴天", "稻香"), SearchHistoryManager.get(context))
        SearchHistoryManager.clear(context)
        assertEquals(emptyList<String>(), SearchHistoryManager.get(context))
    }
}
