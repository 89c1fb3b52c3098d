/*
 * Keeps one process-wide player: its state lives in Compose state objects, and its audio goes
 * through an ExoPlayer that init creates. Calls that touch ExoPlayer go through onMain. URL
 * resolution, lyric and metadata loading, recent-play records and next-track prefetch run in scope
 * on Dispatchers.IO. init must come first: until its main-thread block has run, playInternal and
 * the transport methods do nothing. Track and lyric changes reach registered observers. Queue
 * moves follow playMode over playQueue and currentQueueIndex. While isInRoom is set, play,
 * playTrack, playAll, the index overload of playTrackFromQueue and step refuse to run and fire the
 * block callback.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import xmkj.ciyuanximusic.ciyuanximeng.util.KgLyricLoader
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalMusicScanner
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterQuotaManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackTracker
import xmkj.ciyuanximusic.ciyuanximeng.util.RecentPlayManager
import xmkj.ciyuanximusic.ciyuanximeng.util.StreamCacheSettings

/**
 * 全局播放器：播放队列、播放模式、音质、歌词与进度。
 * ExoPlayer 只在主线程（应用线程）创建和调用；其它线程的调用会转到主线程执行。
 */
object MusicPlayer {

    /**
     * duration is in seconds, since PlaybackService multiplies it by 1000 for the media session.
     * As a data class, equality compares every field, and that is what addToQueue's duplicate
     * check uses.
     */
    data class TrackInfo(
        val name: String,
        val artist: String,
        val coverUrl: String,
        val hash: String,
        val duration: Int,
        val id: String,
        val localPath: String = "",
        val qualityTags: List<String> = emptyList(),
        val source: String = "",
        val audioUrl: String = ""
    )

    /**
     * SHUFFLE draws a fresh random index on each step instead of walking a shuffled order, so a
     * track can come back before the others have played.
     */
    enum class PlayMode { SEQUENCE, REPEAT_ALL, REPEAT_ONE, SHUFFLE }

    /**
     * Called synchronously on the thread that runs notifyTrackObservers; from playInternal that is
     * the main thread.
     */
    interface TrackObserver { fun onTrackChanged(track: TrackInfo?) }

    interface LyricObserver { fun onLyricChanged(lyric: String) }

    /** 本地文件内嵌的封面与歌词 */
    class LocalMetadata(val coverUri: String, val lyricLines: List<KgLyricLoader.LyricLine>)

    var currentTrack by mutableStateOf<TrackInfo?>(null)
    var isPlaying by mutableStateOf(false)
    /**
     * Fraction of the track from 0 to 1, as written by seekToProgress and restoreProgress.
     */
    var playProgress by mutableFloatStateOf(0f)
    var playDuration by mutableFloatStateOf(0f)
    var currentLyric by mutableStateOf("")
    var playQueue by mutableStateOf<List<TrackInfo>>(emptyList())
    /**
     * Position in playQueue; step, the prefetch in playInternal and playNext(song) all read it.
     */
    var currentQueueIndex by mutableIntStateOf(0)
    var playMode by mutableStateOf(PlayMode.REPEAT_ALL)
    var currentQuality by mutableStateOf(MusicSourceService.Quality.STANDARD)
    /**
     * Only this object writes it directly; other code sets it through setLoading.
     */
    var isBuffering by mutableStateOf(false)
        private set
    var isInRoom by mutableStateOf(false)
    var inDualChannelLab by mutableStateOf(false)
    var roomTrackEndedCallback: (() -> Unit)? = null

    /** Lines are kept in time order, so the current line can be looked up by position. */
    var lyricInfo: MusicSourceService.LyricInfo? = null
        set(value) { field = value?.copy(lyric = value.lyric.sortedWith(LyricLineTimeComparator())) }
    var playUrl: String? = null
    /**
     * Null before init's main-thread block runs and again after release; every method that uses it
     * checks for null and otherwise does nothing.
     */
    var _exoPlayer: ExoPlayer? = null
    var appContext: Context? = null
    var ciyuanxiAudioProcessor: CiyuanxiAudioProcessor? = null
    var retryCount = 0
    val maxRetry = 3
    var consecutiveErrorCount = 0
    val maxConsecutiveErrors = 5
    var hasSyncedCloudQuality = false

    // Remote tracks get a URL only while the source is usable (server switch, login, account status).
    private var sourceEnabled = true
    private var roomPlayBlockCallback: (() -> Unit)? = null
    /**
     * Copy-on-write lists let an observer add or remove itself during a notification without
     * breaking the iteration.
     */
    private val trackObservers = CopyOnWriteArrayList<TrackObserver>()
    private val lyricObservers = CopyOnWriteArrayList<LyricObserver>()
    /**
     * SupervisorJob stops one failed child, such as an IO load, from cancelling the scope and its
     * other jobs. Work launched without a dispatcher runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private var progressJob: Job? = null
    /**
     * Deferred start of the current track. playInternal and pause cancel it, so a pending start
     * cannot fire after a newer track or a pause.
     */
    private var startJob: Job? = null

    /**
     * On the main thread the block runs at once; on any other thread it is posted and runs after
     * onMain has returned.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun platformOf(track: TrackInfo) = track.source.ifEmpty { "酷狗" }

    /** In a listening room the local queue is locked: the block callback tells the user. */
    private fun blockedInRoom(): Boolean {
        if (isInRoom) roomPlayBlockCallback?.invoke()
        return isInRoom
    }

    fun init(context: Context) {
        val ctx = context.applicationContext
        appContext = ctx
        onMain {
            // Makes repeated init calls no-ops while a player exists; after release, a new player
            // and a new progress loop are created.
            if (_exoPlayer != null) return@onMain
            val processor = CiyuanxiAudioProcessor().also { ciyuanxiAudioProcessor = it }
            _exoPlayer = createExoPlayer(ctx, CiyuanxiRenderersFactory(ctx, processor))
            _exoPlayer?.addListener(MusicPlayerListener())
            progressJob = scope.launch { playbackProgressLoop(this) }
        }
    }

    fun release() {
        // The jobs are cancelled at once on the calling thread; the player itself is released on
        // the main thread.
        progressJob?.cancel()
        startJob?.cancel()
        onMain {
            _exoPlayer?.release()
            _exoPlayer = null
            isPlaying = false
            AudioEffectsController.release()
            CiyuanxiNativeAudioEffectController.release()
        }
    }

    fun play(track: TrackInfo, url: String) {
        if (blockedInRoom()) return
        onMain { playInternal(track, url) }
    }

    fun playInRoom(track: TrackInfo, url: String) = onMain { playInternal(track, url) }

    /** Plays [url] for [track] on the main thread; quality switches seek right after it. */
    fun playInternal(track: TrackInfo, url: String) {
        val player = _exoPlayer ?: return
        // Cancels the previous track's deferred start before the new media item is set.
        startJob?.cancel()
        currentTrack = track
        playUrl = url
        // Lyrics are cleared before the new item is set, so the old track's lines are not shown;
        // loadLyric or loadTrackMetadata fills them in later.
        lyricInfo = null
        currentLyric = ""
        playProgress = 0f
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        startJob = scope.launch { startPlaybackAfterDelay() }
        notifyTrackObservers(track)
        PlaybackTracker.onTrackStart(track)
        val ctx = appContext
        // Read on the main thread before the IO launch. There is no wraparound: with 3 tracks at
        // index 2, getOrNull(3) is null and nothing is prefetched, even in REPEAT_ALL.
        val next = playQueue.getOrNull(currentQueueIndex + 1)
        scope.launch(Dispatchers.IO) {
            ctx?.let { RecentPlayManager.record(it, track) }
            if (track.localPath.isNotEmpty()) {
                loadTrackMetadata(track)
            } else {
                loadLyric(track, platformOf(track))
                if (ctx != null && StreamCacheSettings.isEnabled(ctx)) tryStreamCacheDownload(track, platformOf(track), ctx)
            }
            // Only a remote next track is prefetched, and only while the source is enabled.
            if (next != null && next.localPath.isEmpty() && sourceEnabled) prefetchNextTrack(next)
        }
    }

    /** Plays a track that may carry a fetched audioUrl; otherwise its URL is resolved like a queue track. */
    fun playTrack(track: TrackInfo) {
        if (blockedInRoom()) return
        scope.launch(Dispatchers.IO) {
            when {
                track.localPath.isNotEmpty() -> applyAndPlay(track)
                track.audioUrl.isNotEmpty() -> applyAndPlayCached(track, track.audioUrl)
                else -> playTrackFromQueueTask(track, "前台", platformOf(track))
            }
        }
    }

    fun playAll(tracks: List<TrackInfo>) {
        // An empty list returns before the room check, so the block callback does not fire for it.
        if (tracks.isEmpty() || blockedInRoom()) return
        playQueue = tracks
        currentQueueIndex = 0
        scope.launch(Dispatchers.IO) { playAllFirstTrack(tracks[0]) }
    }

    fun playTrackFromQueue(index: Int) {
        if (blockedInRoom()) return
        val track = playQueue.getOrNull(index) ?: return
        currentQueueIndex = index
        scope.launch(Dispatchers.IO) { playTrackFromQueueIndexTask(track, index, platformOf(track)) }
    }

    /**
     * Unlike the index overload, this neither checks the room nor changes currentQueueIndex; step
     * sets the index itself first.
     */
    fun playTrackFromQueue(track: TrackInfo, source: String) {
        scope.launch(Dispatchers.IO) { playTrackFromQueueTask(track, source, platformOf(track)) }
    }

    fun playNext() = step(1)

    fun playPrevious() = step(-1)

    /** Moves through the queue by the play mode: SEQUENCE stops at either end, REPEAT_ONE replays. */
    private fun step(delta: Int) {
        if (blockedInRoom()) return
        val size = playQueue.size
        if (size == 0) return
        // Example with 5 tracks at index 4 and delta 1: SEQUENCE gives 5, which the range check
        // below rejects; REPEAT_ALL gives (4+1+5)%5 = 0. At index 0 with delta -1, REPEAT_ALL
        // gives 4, because adding size keeps the sum non-negative before the modulo.
        val index = when (playMode) {
            PlayMode.SEQUENCE -> currentQueueIndex + delta
            PlayMode.REPEAT_ALL -> (currentQueueIndex + delta + size) % size
            PlayMode.REPEAT_ONE -> currentQueueIndex
            // The current index is excluded so the same track is not picked again, except when
            // there is only one track.
            PlayMode.SHUFFLE -> (0 until size).filter { it != currentQueueIndex || size == 1 }.random()
        }
        if (index !in 0 until size) return
        currentQueueIndex = index
        playTrackFromQueue(playQueue[index], "前台")
    }

    /** Queues [song] right after the current track. */
    fun playNext(song: RecentPlayManager.RecentSong) {
        val track = TrackInfo(song.name, song.artist, song.coverUrl, song.hash, song.duration, song.id, song.localPath, song.qualityTags, song.source)
        // Inserts at index+1, clamped to the list size: with 3 tracks and index 5 the new track is
        // appended. audioUrl is not carried over, so it stays empty, and there is no duplicate
        // check here.
        playQueue = playQueue.toMutableList().apply { add((currentQueueIndex + 1).coerceIn(0, size), track) }
    }

    fun addToQueue(track: TrackInfo) {
        // Structural equality: a copy with any field changed, such as audioUrl, counts as a new
        // track and is appended.
        if (track !in playQueue) playQueue = playQueue + track
    }

    fun togglePlayPause() = onMain {
        val player = _exoPlayer ?: return@onMain
        when {
            // Checks playWhenReady, not isPlaying, so a track that is buffering but meant to play
            // is paused as well.
            player.playWhenReady -> pause()
            // With no media item loaded, for example after restoreProgress, the current track is
            // resolved and played again from the start.
            player.mediaItemCount == 0 -> currentTrack?.let { playTrack(it) }
            else -> player.play()
        }
    }

    fun pause() {
        // Cancelled first so a still-pending deferred start cannot resume playback after the
        // pause.
        startJob?.cancel()
        onMain { _exoPlayer?.pause() }
    }

    fun seekTo(positionMs: Long) = onMain { _exoPlayer?.seekTo(positionMs) }

    fun seekToProgress(fraction: Float) = onMain {
        val player = _exoPlayer ?: return@onMain
        // ExoPlayer reports a negative duration while it is unknown, so the seek waits until it is
        // known. Example: a duration of 200000 ms and a fraction of 0.25 seek to 50000 ms.
        if (player.duration > 0) {
            player.seekTo((player.duration * fraction).toLong())
            playProgress = fraction
        }
    }

    /** Shows a saved position before the track is loaded again. */
    fun restoreProgress(progress: Float, durationSec: Int) {
        playProgress = progress
        // Seconds to milliseconds, so 180 becomes 180000; the player itself is not touched.
        playDuration = durationSec * 1000f
    }

    fun setSourceEnabled(enabled: Boolean) { sourceEnabled = enabled }

    fun isSourceEnabled(): Boolean = sourceEnabled

    fun setLoading(loading: Boolean) { isBuffering = loading }

    fun setRoomPlayBlockCallback(callback: () -> Unit) { roomPlayBlockCallback = callback }

    fun isInDualChannelLab(): Boolean = inDualChannelLab

    /** Switches the current track to [quality] and keeps its position. */
    fun changeQuality(quality: MusicSourceService.Quality, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val track = currentTrack ?: return onError("当前没有播放歌曲")
        // The position is captured before the IO work so the new stream can resume there; it is 0
        // when there is no player.
        val position = _exoPlayer?.currentPosition ?: 0L
        scope.launch(Dispatchers.IO) { changeQualityWork(track, quality, position, onSuccess, onError) }
    }

    /** Turns on the native master mode that [quality] names and turns the others off. */
    fun applyMasterEffectMode(quality: MusicSourceService.Quality) {
        val native = CiyuanxiNativeAudioEffectController
        // A plain quality with no master mode active leaves the native controller untouched.
        if (!MusicSourceService.isMasterQuality(quality) && !native.isAnyMasterModeActive()) return
        val ctx = appContext
        // Each setter gets true only for its own quality. Moving between master qualities turns
        // the old mode off, and any other quality turns all five off.
        native.setMasterMode(quality == MusicSourceService.Quality.CIYUANXI_MASTER, ctx)
        native.setZhenMasterMode(quality == MusicSourceService.Quality.ZHEN_MASTER, ctx)
        native.setPanoramaMasterMode(quality == MusicSourceService.Quality.PANORAMA_MASTER, ctx)
        native.setAiMasterMode(quality == MusicSourceService.Quality.AI_MASTER, ctx)
        native.setExclusiveAiMasterMode(quality == MusicSourceService.Quality.EXCLUSIVE_AI_MASTER, ctx)
    }

    fun trackSourceType(track: TrackInfo) = MusicSourceService.SourceType.fromTag(track.source)

    suspend fun fetchUrlByQuality(track: TrackInfo, quality: MusicSourceService.Quality): String? =
        if (!sourceEnabled) null
        else MusicSourceService.getPlayUrl(track.id, track.hash, quality = quality, type = trackSourceType(track))

    suspend fun fetchFallbackUrl(track: TrackInfo): String? =
        if (!sourceEnabled) null
        else MusicSourceService.fetchMasterFallbackUrl(track.id, track.hash, type = trackSourceType(track))

    /** Master qualities need a master quota; without one the track plays at the first fallback quality. */
    suspend fun resolveUrlWithQuotaCheck(track: TrackInfo, quality: MusicSourceService.Quality): Pair<MusicSourceService.Quality, String?> {
        // Example: a master quality with no quota left becomes the first FALLBACK_QUALITIES entry,
        // while a non-master quality is kept. The pair returns the quality the URL was actually
        // fetched for.
        val effective = if (MusicSourceService.isMasterQuality(quality) && !MasterQuotaManager.hasQuota()) {
            MasterQuotaManager.FALLBACK_QUALITIES.first()
        } else quality
        return effective to fetchUrlByQuality(track, effective)
    }

    fun getFullLyrics(): List<KgLyricLoader.LyricLine> = lyricInfo?.lyric ?: emptyList()

    fun updateLyricForPosition(positionMs: Long) {
        // Relies on the time order kept by the lyricInfo setter. With lines at 0, 5000 and 9000
        // ms, position 7000 selects the 5000 line; before the first line's time nothing changes.
        val line = getFullLyrics().lastOrNull { it.time <= positionMs } ?: return
        if (line.text == currentLyric) return
        currentLyric = line.text
        lyricObservers.forEach { it.onLyricChanged(line.text) }
    }

    fun extractLocalMetadata(path: String): LocalMetadata? = try {
        val file = File(path)
        // A failed tag read gives an empty lyric but the cover is still returned; any other
        // failure makes the whole result null.
        val lyric = try { AudioFileIO.read(file).tag?.getFirst(FieldKey.LYRICS).orEmpty() } catch (_: Exception) { "" }
        LocalMetadata(LocalMusicScanner.extractEmbeddedCover(file), MusicSourceService.parseLrcToLines(lyric))
    } catch (_: Exception) { null }

    /**
     * Keep the returned object: it is the handle removeTrackObserver needs, because the lambda
     * itself is not what the list stores.
     */
    fun addTrackObserver(observer: (TrackInfo?) -> Unit): TrackObserver =
        TrackObserverWrapper(observer).also { trackObservers.add(it) }

    fun removeTrackObserver(observer: TrackObserver) { trackObservers.remove(observer) }

    fun addLyricObserver(observer: (String) -> Unit): LyricObserver =
        LyricObserverWrapper(observer).also { lyricObservers.add(it) }

    fun removeLyricObserver(observer: LyricObserver) { lyricObservers.remove(observer) }

    fun notifyTrackObservers(track: TrackInfo?) = trackObservers.forEach { it.onTrackChanged(track) }
}
