/*
 * Fetches search suggestions for a keyword from the Kugou and Kuwo HTTP endpoints and returns them
 * as trimmed, de-duplicated strings in response order. Both fetchers run their blocking network
 * work on Dispatchers.IO and report each outcome through ApiLogger.log. The Kugou path falls back
 * to a small local list whenever the request or parsing produces nothing, while the Kuwo path
 * returns an empty list instead. getMultiPlatformSearchTips calls the fetchers one after another
 * and groups their results under display labels.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 搜索建议加载器
 * 集成API日志功能
 */
object SearchTipLoader {
    
    // 酷狗搜索建议API
    suspend fun getKgSearchTips(keyword: String): List<String> {
        // A blank or whitespace-only keyword returns an empty list at once, with no request, no
        // log entry and no local fallback.
        if (keyword.trim().isEmpty()) return emptyList()
        
        // Network and stream reads block, so the whole body moves to the IO dispatcher; the
        // caller's coroutine suspends until a list comes back.
        return withContext(Dispatchers.IO) {
            try {
                // Form-style encoding, so a space becomes '+' and non-ASCII characters become
                // UTF-8 percent escapes.
                val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
                val urlStr = "https://searchtip.kugou.com/getSearchTip?MusicTipCount=10&keyword=$encodedKeyword"
                
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Connect and read each time out after 5000 ms; a timeout throws and ends in the
                // outer catch, which returns the local defaults.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("Referer", "https://www.kugou.com/")
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                
                // Reading responseCode sends the request; any status other than 200 skips parsing
                // and goes straight to the failure log and fallback.
                if (conn.responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    
                    val suggestions = mutableListOf<String>()
                    
                    try {
                        // JSONObject throws if the body is a top-level array, which sends control
                        // to the array-parsing branch in the catch below.
                        val jsonObj = JSONObject(response)
                        val data = jsonObj.optJSONArray("data")
                        
                        // Only the first element of "data" is read; any later elements are
                        // ignored.
                        if (data != null && data.length() > 0) {
                            val firstItem = data.optJSONObject(0)
                            val recordDatas = firstItem?.optJSONArray("RecordDatas")
                            
                            if (recordDatas != null) {
                                for (i in 0 until recordDatas.length()) {
                                    val item = recordDatas.optJSONObject(i)
                                    if (item != null) {
                                        val hintInfo = item.optString("HintInfo", "")
                                        // Entries whose HintInfo is missing or only whitespace are
                                        // skipped; contains() keeps the first occurrence of each
                                        // trimmed hint and preserves response order.
                                        if (hintInfo.isNotEmpty() && hintInfo.trim().isNotEmpty()) {
                                            val cleanHint = hintInfo.trim()
                                            if (!suggestions.contains(cleanHint)) {
                                                suggestions.add(cleanHint)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // 尝试直接是数组格式
                        try {
                            // Runs when object parsing threw for any reason. Hints already added
                            // to suggestions before that exception stay in the list, and this
                            // branch appends to the same list.
                            val jsonArray = JSONArray(response)
                            if (jsonArray.length() > 0) {
                                val firstItem = jsonArray.optJSONObject(0)
                                val recordDatas = firstItem?.optJSONArray("RecordDatas")
                                
                                if (recordDatas != null) {
                                    for (j in 0 until recordDatas.length()) {
                                        val item = recordDatas.optJSONObject(j)
                                        if (item != null) {
                                            val hintInfo = item.optString("HintInfo", "")
                                            if (hintInfo.isNotEmpty() && hintInfo.trim().isNotEmpty()) {
                                                val cleanHint = hintInfo.trim()
                                                if (!suggestions.contains(cleanHint)) {
                                                    suggestions.add(cleanHint)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e2: Exception) {
                            // 忽略
                        }
                    }
                    
                    // Only a non-empty list counts as success; a 200 response that yields no hints
                    // falls through to the failure log below.
                    if (suggestions.isNotEmpty()) {
                        ApiLogger.log("搜索建议", "keyword=$keyword", true, "${suggestions.size} 个建议")
                        return@withContext suggestions
                    }
                }
                
                // Reached for a non-200 status and also for a 200 response with no usable hints;
                // in the latter case the logged detail reads "HTTP 200".
                ApiLogger.log("搜索建议", "keyword=$keyword", false, "HTTP ${conn.responseCode}")
                conn.errorStream?.close()
                conn.disconnect()
                return@withContext generateDefaultTips(keyword)
                
            } catch (e: Exception) {
                ApiLogger.log("搜索建议", "keyword=$keyword", false, "异常: ${e::class.simpleName} - ${e.message}")
                // Any exception, including encoding, connection, timeout or read errors, ends in
                // the local defaults rather than an empty list.
                return@withContext generateDefaultTips(keyword)
            }
        }
    }
    
    // 备用建议（API失败时使用）
    private fun generateDefaultTips(keyword: String): List<String> {
        // The keyword is always the first entry, so the result is never empty. Example: "稻" gives
        // ["稻", "稻香"].
        val suggestions = mutableListOf<String>()
        suggestions.add(keyword)
        
        // 常见相关搜索词
        val commonArtists = listOf("周杰伦", "薛之谦", "陈奕迅", "林俊杰", "邓紫棋")
        // Matching uses the untrimmed keyword as a substring. A keyword equal to a listed name
        // appears twice, once as the keyword and once as the entry.
        commonArtists.forEach { artist ->
            if (artist.contains(keyword, ignoreCase = true)) {
                suggestions.add(artist)
            }
        }
        
        val commonSongs = listOf("年少有为", "演员", "稻香", "七里香", "告白气球")
        commonSongs.forEach { song ->
            if (song.contains(keyword, ignoreCase = true)) {
                suggestions.add(song)
            }
        }
        
        // The English list is consulted only for keywords made entirely of ASCII letters. For
        // example, "an" adds "Ed Sheeran" and "Ariana Grande".
        if (keyword.matches(Regex("[a-zA-Z]+"))) {
            val englishArtists = listOf("Taylor Swift", "Justin Bieber", "Ed Sheeran", "Ariana Grande")
            englishArtists.forEach { artist ->
                if (artist.contains(keyword, ignoreCase = true)) {
                    suggestions.add(artist)
                }
            }
        }
        
        // Caps the output at 10, matching the count requested from the Kugou API.
        return suggestions.take(10)
    }
    
    // 多平台搜索建议
    suspend fun getMultiPlatformSearchTips(
        keyword: String,
        platforms: List<String> = listOf("kg")
    ): Map<String, List<String>> {
        val result = mutableMapOf<String, List<String>>()
        
        // Platforms are fetched sequentially. The codes are matched case-insensitively, so "KG"
        // works. A repeated code overwrites the same key, and an unknown code is stored under its
        // original spelling with an empty list.
        platforms.forEach { platform ->
            when (platform.lowercase()) {
                "kg" -> result["酷狗"] = getKgSearchTips(keyword)
                "kw" -> result["酷我"] = getKwSearchTips(keyword)
                else -> result[platform] = emptyList()
            }
        }
        
        // mutableMapOf keeps insertion order, so entries follow the order of the platforms
        // argument.
        return result
    }
    
    // 酷我搜索建议
    suspend fun getKwSearchTips(keyword: String): List<String> {
        // As with Kugou, a blank keyword returns empty without a request.
        if (keyword.trim().isEmpty()) return emptyList()
        
        return withContext(Dispatchers.IO) {
            try {
                val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
                val urlStr = "http://search.kuwo.cn/r.s?all=$encodedKeyword&ft=music&itemset=web_2013&client=kt&pn=0&rn=10&rformat=json&encoding=utf8"
                
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                
                // Unlike the Kugou path, failures here return an empty list rather than the local
                // defaults.
                if (conn.responseCode != 200) {
                    ApiLogger.log("酷我搜索建议", "keyword=$keyword", false, "HTTP ${conn.responseCode}")
                    conn.errorStream?.close()
                    conn.disconnect()
                    return@withContext emptyList()
                }
                
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val jsonObj = JSONObject(response)
                // A body without an "abslist" array returns empty and writes no log entry.
                val abslist = jsonObj.optJSONArray("abslist") ?: return@withContext emptyList()
                
                val suggestions = mutableListOf<String>()
                for (i in 0 until abslist.length()) {
                    val item = abslist.optJSONObject(i)
                    if (item != null) {
                        // Missing NAME values become "" and are dropped. Duplicate names keep only
                        // their first position.
                        val name = item.optString("NAME", "").trim()
                        if (name.isNotEmpty() && !suggestions.contains(name)) {
                            suggestions.add(name)
                        }
                    }
                }
                ApiLogger.log("酷我搜索建议", "keyword=$keyword", true, "${suggestions.size} 个建议")
                return@withContext suggestions
            } catch (e: Exception) {
                ApiLogger.log("酷我搜索建议", "keyword=$keyword", false, "异常: ${e::class.simpleName} - ${e.message}")
            }
            // Reached only after the catch above has logged an exception.
            return@withContext emptyList()
        }
    }
}
