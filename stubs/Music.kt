// Stand-in for the music sources the app's loaders call: the kugou, kuwo, qq (y.qq.com), 163 and
// migu host names, each path answered in the JSON shape its loader reads, from the song catalogue
// stubs/catalogue.json (-Dstubs.catalogue): search filtered by the keyword and paged, play URLs
// pointing at a short WAV made here per song and quality (a tone whose pitch differs per song; 128k
// URLs a silent MP3 instead; ranges, -Dstubs.audio=slow|down),
// lyrics, covers (a small PNG made here, one colour per path), hot words, suggestions, boards and
// their songs, KG playlists and their detail. Unknown ids answer 404.
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object Music {
    class Song(val i: Int, j: JSONObject) {
        val name: String = j.getString("name"); val artist: String = j.getString("artist"); val album: String = j.getString("album")
        val duration = j.getInt("duration")
        val kg: JSONObject = j.getJSONObject("kg")
        val kw: String = j.getString("kw"); val tx: String = j.getString("tx"); val wy: String = j.getString("wy"); val mg: String = j.getString("mg")
        private val lines = j.getJSONArray("lyric")
        val lyric = (0 until lines.length()).map { lines.getJSONArray(it).let { l -> l.getDouble(0) to l.getString(1) } }
        val ids = listOf(kg.getString("hash"), kg.getString("hq"), kg.getString("sq"), kw, tx, wy, mg)
        fun lrc() = lyric.joinToString("\n") { (t, s) -> String.format(Locale.ROOT, "[%02d:%05.2f]%s", t.toInt() / 60, t % 60, s) }
        fun kgCover() = "http://imge.kugou.com/stdmusic/{size}/${kg.getString("hash")}.jpg"
        fun kwCover() = "https://img4.kuwo.cn/star/albumcover/1080/s4s/$kw.jpg"
    }

    class Group(j: JSONObject) {
        val id: String = j.getString("id"); val name: String = j.getString("name")
        val intro = j.optString("intro"); val author = j.optString("author"); val classify = j.optInt("classify")
        val songs = j.getJSONArray("songs").let { a -> (0 until a.length()).map { Music.songs[a.getInt(it)] } }
    }

    private val cat by lazy { JSONObject(File(System.getProperty("stubs.catalogue", "stubs/catalogue.json")).readText()) }
    /**
     * The catalogue's songs, then "more": copies of song "like" named "<name> 1".."<name> <count>" with ids of their own, more
     * songs for one keyword than a source's page holds.
     */
    val songs by lazy {
        val a = cat.getJSONArray("songs"); val m = cat.optJSONObject("more")
        (0 until a.length()).map { Song(it, a.getJSONObject(it)) } + (1..(m?.getInt("count") ?: 0)).map { n ->
            val name = "${m!!.getString("name")} $n"; val id = "${990000 + n}"
            fun h(k: String) = Stubs.md5(name + k).uppercase()
            Song(a.length() + n - 1, JSONObject(a.getJSONObject(m.getInt("like")).toString()).put("name", name).put("artist", m.getString("artist"))
                .put("album", m.getString("name")).put("kg", obj("id" to id, "hash" to h("kg"), "hq" to h("hq"), "sq" to h("sq")))
                .put("kw", id).put("tx", h("tx").take(14)).put("wy", id).put("mg", id))
        }
    }
    private val hot by lazy { cat.getJSONArray("hot").let { a -> (0 until a.length()).map { a.getString(it) } } }
    private val boards by lazy { cat.getJSONArray("boards").let { a -> (0 until a.length()).map { Group(a.getJSONObject(it)) } } }
    private val playlists by lazy { cat.getJSONArray("playlists").let { a -> (0 until a.length()).map { Group(a.getJSONObject(it)) } } }

    private val hosts = listOf("songsearch.kugou.com", "searchtip.kugou.com", "mobilecdnbj.kugou.com", "pubsongscdn.kugou.com",
        "c.kugou.com", "www2.kugou.kugou.com", "m.kugou.com", "lyrics.kugou.com", "imge.kugou.com", "webfs.kugou.com",
        "search.kuwo.cn", "www.kuwo.cn", "m.kuwo.cn", "newlyric.kuwo.cn", "img4.kuwo.cn", "sycdn.kuwo.cn",
        "c.y.qq.com", "u.y.qq.com", "y.gtimg.cn", "ws.stream.qqmusic.qq.com",
        "music.163.com", "p1.music.126.net", "m701.music.126.net", "m.music.migu.cn", "d.musicapp.migu.cn", "freetyst.nf.migu.cn")

    fun install() { for (h in hosts) Stubs.routes[h] = { c -> serve(c) } }

    /** The songs whose name, artist or album holds every word of [keyword]. */
    fun find(keyword: String?): List<Song> {
        val words = (keyword ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return if (words.isEmpty()) emptyList() else songs.filter { s -> words.all { w -> "${s.name} ${s.artist} ${s.album}".contains(w, true) } }
    }

    private fun <T> List<T>.page(page: Int, size: Int) = drop(maxOf(page - 1, 0) * size).take(size)
    private fun arr(items: List<Any>) = JSONArray(items)
    private fun Call.int(k: String, d: Int) = query[k]?.toIntOrNull() ?: d
    private fun byId(id: String?) = songs.find { id != null && id in it.ids } ?: fail(404, "歌曲不存在")
    private fun tips(keyword: String?) = find(keyword).flatMap { listOf(it.name, it.artist, it.album) }
        .filter { it.contains(keyword!!.trim(), true) }.distinct().take(10)
    private fun lyricKey(s: Song) = Stubs.md5("lyric" + s.kg.getString("hash")).uppercase()

    private fun serve(c: Call) = try {
        if (c.host in System.getProperty("stubs.slow", "").split(",")) Thread.sleep(2000)
        val p = c.path
        when {
            p.endsWith(".wav") -> (songs.find { s -> s.ids.any { it in p } } ?: fail(404, "无音频")).let { s ->
                if (LOW.containsMatchIn(p)) audio(c, mp3(s), "audio/mpeg") else audio(c, wav(s), "audio/wav")
            }
            // Paths ending in .jpg get PNG bytes labelled image/png, not JPEG data, so only a
            // client that goes by the content or the Content-Type header decodes them as the
            // extension suggests.
            p.endsWith(".jpg") || p.endsWith(".png") -> c.reply(200, cover(p), "image/png")
            else -> answer(c).let { c.reply(200, it.toString().toByteArray(), if (it is String) "text/plain; charset=utf-8" else "application/json; charset=utf-8") }
        }
    } catch (f: Fail) {
        c.reply(f.code, (f.message ?: "").toByteArray(), "text/plain; charset=utf-8")
    }

    private fun answer(c: Call): Any {
        val q = c.query
        return when (c.host + c.path) {
            // Kugou
            "songsearch.kugou.com/song_search_v2" -> find(q["keyword"]).let { l ->
                obj("status" to 1, "error_code" to 0, "data" to obj("total" to l.size, "lists" to arr(l.page(c.int("page", 1), c.int("pagesize", 30)).map(::kgItem))))
            }
            "searchtip.kugou.com/getSearchTip" ->
                obj("status" to 1, "error_code" to 0, "data" to JSONArray().put(obj("RecordDatas" to arr(tips(q["keyword"]).map { obj("HintInfo" to it) }))))
            "mobilecdnbj.kugou.com/api/v3/search/hot" -> obj("status" to 1, "data" to obj("info" to arr(hot.map { obj("keyword" to it) })))
            "mobilecdnbj.kugou.com/api/v5/rank/list" -> obj("status" to 1, "data" to obj("total" to boards.size, "info" to arr(boards.map {
                obj("rankid" to it.id, "rankname" to it.name, "intro" to it.intro, "classify" to it.classify, "img_url" to "http://imge.kugou.com/mcommon/{size}/rank${it.id}.png")
            })))
            "pubsongscdn.kugou.com/rank/info" -> (boards.find { it.id == q["rankid"] } ?: fail(404, "榜单不存在")).let { b ->
                obj("status" to 1, "data" to obj("rankname" to b.name, "intro" to b.intro, "img" to "http://imge.kugou.com/mcommon/400/rank${b.id}.png",
                    "songs" to arr(b.songs.map(::kgEntry))))
            }
            "c.kugou.com/api/v3/special/getSpecial" -> obj("status" to 1, "data" to obj("total" to playlists.size,
                "lists" to arr(playlists.page(c.int("page", 1), c.int("pagesize", 30)).map { obj("specialid" to it.id, "specialname" to it.name,
                    "img" to "http://imge.kugou.com/soft/collection/400/${it.id}.jpg", "username" to it.author, "songcount" to it.songs.size) })))
            "www2.kugou.kugou.com/apps/kucodeAndShare/app/" -> {
                val id = JSONObject(String(c.bytes, Charsets.UTF_8)).optJSONObject("data")?.optString("id")
                val pl = playlists.find { it.id == id } ?: fail(404, "歌单不存在")
                obj("status" to 1, "data" to obj("info" to obj("specialname" to pl.name, "img" to "http://imge.kugou.com/soft/collection/400/${pl.id}.jpg",
                    "username" to pl.author, "songcount" to pl.songs.size), "list" to arr(pl.songs.map(::kgEntry))))
            }
            "m.kugou.com/app/i/getSongInfo.php" -> byId(q["hash"]).let { obj("status" to 1, "fileName" to "${it.artist} - ${it.name}",
                "timeLength" to it.duration, "url" to "http://webfs.kugou.com/${q["hash"]}.wav") }
            "lyrics.kugou.com/search" -> {
                val s = songs.find { q["hash"].orEmpty() in it.ids } ?: songs.find { it.name == q["keyword"] }
                obj("status" to 200, "candidates" to arr(listOfNotNull(s).map { obj("id" to it.kg.getString("id"), "accesskey" to lyricKey(it),
                    "song" to it.name, "singer" to it.artist, "duration" to it.duration * 1000, "krctype" to 0, "contenttype" to 0) }))
            }
            "lyrics.kugou.com/download" -> songs.find { it.kg.getString("id") == q["id"] && lyricKey(it) == q["accesskey"] }.let {
                if (it == null || q["fmt"] != "lrc") obj("status" to 404, "content" to "")
                else obj("status" to 200, "fmt" to "lrc", "content" to Stubs.b64(it.lrc().toByteArray()))
            }
            // Kuwo: search and the suggestions (NAME) share r.s.
            "search.kuwo.cn/r.s" -> find(q["all"]).let { l ->
                val pn = c.int("pn", 0); val rn = c.int("rn", 30)
                obj("TOTAL" to "${l.size}", "PN" to "$pn", "RN" to "$rn", "abslist" to arr(l.page(pn + 1, rn).map { obj("MUSICRID" to "MUSIC_${it.kw}",
                    "SONGNAME" to it.name, "NAME" to it.name, "ARTIST" to it.artist, "ALBUM" to it.album, "DURATION" to it.duration,
                    "WEB_ALBUM_PIC_SHORT" to "120/s4s/${it.kw}.jpg", "FORMATS" to JSONArray(listOf("flac", "320k", "128k"))) }))
            }
            "www.kuwo.cn/api/v1/www/music/playUrl" -> byId(q["mid"]).let { obj("code" to 200, "data" to obj("url" to "http://sycdn.kuwo.cn/${it.kw}-${q["br"]}.wav")) }
            "m.kuwo.cn/newh5/singles/songinfoandlrc" -> byId(q["musicId"]).let { s ->
                obj("status" to 200, "data" to obj("lrclist" to arr(s.lyric.map { (t, l) -> obj("time" to t, "lineLyric" to l) })))
            }
            "newlyric.kuwo.cn/newlyric.lrc" -> byId(c.ex.requestURI.rawQuery).lrc()
            "www.kuwo.cn/api/www/search/hotsearch" -> obj("code" to 200, "data" to arr(hot.map { obj("keyword" to it) }))
            "www.kuwo.cn/api/www/playlist/getList" -> obj("code" to 200, "data" to obj("total" to boards.size, "list" to arr(boards.page(c.int("pn", 1), c.int("rn", 10)).map {
                obj("pid" to it.id, "name" to it.name, "intro" to it.intro, "img" to "https://img4.kuwo.cn/star/userpl2015/${it.id}.jpg")
            })))
            "www.kuwo.cn/api/www/playlist/playListInfo" -> (boards.find { it.id == q["pid"] } ?: fail(404, "榜单不存在")).let { b ->
                obj("code" to 200, "data" to obj("pid" to b.id, "name" to b.name, "intro" to b.intro, "img" to "https://img4.kuwo.cn/star/userpl2015/${b.id}.jpg",
                    "musicList" to arr(b.songs.map { obj("rid" to it.kw, "name" to it.name, "artist" to it.artist, "album" to it.album, "cover" to it.kwCover(), "duration" to it.duration) })))
            }
            // QQ
            "c.y.qq.com/soso/fcgi-bin/client_search_cp" -> find(q["w"]).let { l ->
                obj("code" to 0, "data" to obj("song" to obj("curpage" to c.int("p", 1), "totalnum" to l.size, "list" to arr(l.page(c.int("p", 1), c.int("n", 30)).map {
                    obj("songid" to 3000001 + it.i, "songmid" to it.tx, "songname" to it.name, "interval" to it.duration,
                        "singer" to JSONArray().put(obj("name" to it.artist, "mid" to Stubs.md5(it.artist).take(14))),
                        "album" to obj("name" to it.album, "mid" to Stubs.md5(it.album).take(14)))
                }))))
            }
            "c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> byId(q["songmid"]).let { obj("retcode" to 0, "code" to 0, "lyric" to Stubs.b64(it.lrc().toByteArray()), "trans" to "") }
            "u.y.qq.com/cgi-bin/musicu.fcg" -> {
                val param = JSONObject(q["data"] ?: "{}").optJSONObject("req_0")?.optJSONObject("param")
                val s = byId(param?.optJSONArray("songmid")?.optString(0))
                val file = param?.optJSONArray("filename")?.optString(0).orEmpty().ifEmpty { "M500${s.tx}${s.tx}.mp3" }
                obj("code" to 0, "req_0" to obj("code" to 0, "data" to obj("sip" to JSONArray().put("http://ws.stream.qqmusic.qq.com/"),
                    "midurlinfo" to JSONArray().put(obj("songmid" to s.tx, "filename" to file, "purl" to file.substringBeforeLast('.') + ".wav?guid=10000")))))
            }
            // NetEase
            "music.163.com/api/cloudsearch/pc" -> find(q["s"]).let { l ->
                val n = c.int("limit", 30)
                obj("code" to 200, "result" to obj("songCount" to l.size, "songs" to arr(l.page(c.int("offset", 0) / n + 1, n).map {
                    obj("id" to it.wy.toLong(), "name" to it.name, "duration" to it.duration * 1000L, "artists" to JSONArray().put(obj("name" to it.artist)),
                        "album" to obj("name" to it.album, "picUrl" to "http://p1.music.126.net/${it.wy}.jpg"))
                })))
            }
            // -Dstubs.noUrl=320000,999000 (read on each request): the bit rates 163 has no URL for, as for a song without them
            "music.163.com/api/song/enhance/player/url" -> byId(JSONArray(q["ids"] ?: "[]").optString(0)).let {
                val url = if (q["br"] in System.getProperty("stubs.noUrl", "").split(",")) JSONObject.NULL else "http://m701.music.126.net/${it.wy}-${q["br"]}.wav"
                obj("code" to 200, "data" to JSONArray().put(obj("id" to it.wy.toLong(), "br" to c.int("br", 128000), "url" to url)))
            }
            "music.163.com/api/song/lyric" -> byId(q["id"]).let { obj("code" to 200, "lrc" to obj("lyric" to it.lrc()), "tlyric" to obj("lyric" to "")) }
            // Migu: the song detail carries both the play URL and the lyric.
            "m.music.migu.cn/migu/remoting/scr_search_tag" -> find(q["keyword"]).let { l ->
                obj("success" to true, "pgt" to l.size, "musics" to arr(l.page(c.int("pgc", 1), c.int("rows", 30)).map {
                    obj("id" to "${it.i + 1}", "copyrightId" to it.mg, "songName" to it.name, "singerName" to it.artist, "albumName" to it.album,
                        "cover" to "http://d.musicapp.migu.cn/${it.mg}.jpg")
                }))
            }
            "m.music.migu.cn/migu/remoting/cms_detail_tag" -> byId(q["cpid"]).let {
                obj("success" to true, "data" to obj("copyrightId" to it.mg, "songName" to it.name, "singerName" to it.artist,
                    "listenUrl" to "http://freetyst.nf.migu.cn/${it.mg}.wav", "lyricLrc" to it.lrc()))
            }
            else -> fail(404, "no stand-in for ${c.host}${c.path}")
        }
    }

    private fun kgItem(s: Song) = obj("Audioid" to s.kg.getString("id"), "FileHash" to s.kg.getString("hash"), "HQFileHash" to s.kg.getString("hq"),
        "SQFileHash" to s.kg.getString("sq"), "SongName" to s.name, "Singers" to JSONArray().put(obj("name" to s.artist)), "AlbumName" to s.album,
        "Duration" to s.duration, "Image" to s.kgCover(), "FileSize" to wavSize(s), "HQFileSize" to wavSize(s), "SQFileSize" to wavSize(s))

    /** A song in a KG board (duration, img) or playlist (timelength, cover, album_id). */
    private fun kgEntry(s: Song) = obj("hash" to s.kg.getString("hash"), "320hash" to s.kg.getString("hq"), "sqhash" to s.kg.getString("sq"),
        "filename" to "${s.artist} - ${s.name}", "album_name" to s.album, "album_id" to Stubs.md5(s.album).take(8),
        "duration" to s.duration, "timelength" to s.duration, "img" to s.kgCover(), "cover" to s.kgCover())

    /** 128k play URLs (KW 128kmp3, WY 128000, QQ M500): those files are MP3 at a real source, the ones downloads tag. */
    private val LOW = Regex("-128(000|kmp3)\\.wav|/M500")

    /** A silent MPEG-1 Layer III mono MP3 (32 kbit/s, 32 kHz: 144-byte frames of 36 ms) as long as the song; no encoder here. */
    fun mp3(s: Song): ByteArray {
        val frame = ByteArray(144).also { byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x18, 0xC0.toByte()).copyInto(it) }
        return ByteArrayOutputStream().apply { repeat(s.duration * 1000 / 36) { write(frame) } }.toByteArray()
    }

    /**
     * Audio as a file server sends it: from the byte a `Range: bytes=N-` asks for (206), and, as
     * -Dstubs.audio says on each request, `slow` (1 KiB each 100 ms) or `down` (503).
     */
    private fun audio(c: Call, body: ByteArray, type: String) {
        val mode = System.getProperty("stubs.audio", "")
        if (mode == "down") fail(503, "音频服务不可用")
        // Only the start of a `Range` header is read. `bytes=N-M` is answered from N to the end of
        // the file, with a matching Content-Range, where an HTTP server that honours ranges sends
        // only N to M. `bytes=0-` gets 200 with no Content-Range, where such a server answers 206.
        // Suffix ranges (`bytes=-N`) and lists of ranges don't match the pattern, so they get the
        // whole body with 200.
        val from = c.ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").find(it) }?.groupValues?.get(1)?.toInt() ?: 0
        if (from >= body.size && from > 0) fail(416, "范围无效")
        c.ex.responseHeaders.add("Content-Type", type)
        c.ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (from > 0) c.ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
        c.ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
        c.ex.responseBody.use { out ->
            if (mode != "slow") out.write(body, from, body.size - from)
            else for (i in from until body.size step 1024) { out.write(body, i, minOf(1024, body.size - i)); out.flush(); Thread.sleep(100) }
        }
    }

    private const val RATE = 8000
    private fun wavSize(s: Song) = 44 + RATE * s.duration * 2

    /** 16-bit mono PCM: the song's tone (220 Hz raised a semitone per catalogue place) for its whole duration. */
    fun wav(s: Song): ByteArray {
        val n = RATE * s.duration
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        val f = 220 * Math.pow(2.0, s.i / 12.0)
        for (k in 0 until n) b.putShort((Math.sin(2 * Math.PI * f * k / RATE) * 8000).toInt().toShort())
        return b.array()
    }

    private fun cover(path: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = Stubs.md5(path).take(6).toInt(16) or 0x404040
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
