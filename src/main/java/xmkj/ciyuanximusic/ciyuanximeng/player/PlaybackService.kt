/*
 * Keeps a MediaSession active for the life of the service and republishes its metadata each time
 * MusicPlayer reports a new track or lyric line. The observers are registered in onCreate and
 * removed in onDestroy before the session is released.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.app.Service
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.os.IBinder
import xmkj.ciyuanximusic.ciyuanximeng.util.BluetoothLyricSettings

/**
 * 后台播放服务：应用在前台时由 MainActivity 启动，退出时停止，让播放在后台继续。
 * 通过媒体会话发布当前歌曲；开启蓝牙歌词时标题换成当前歌词行，供车机/蓝牙设备显示。
 */
class PlaybackService : Service() {
    private var session: MediaSession? = null
    private var trackObserver: MusicPlayer.TrackObserver? = null
    private var lyricObserver: MusicPlayer.LyricObserver? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession(this, "CiyuanxiPlayback").apply { isActive = true }
        // Both observers ignore their argument and read MusicPlayer state again inside publish.
        trackObserver = MusicPlayer.addTrackObserver { publish() }
        lyricObserver = MusicPlayer.addLyricObserver { publish() }
        publish()
    }

    private fun publish() {
        val track = MusicPlayer.currentTrack ?: return
        val lyric = MusicPlayer.currentLyric
        // The lyric replaces the title only when a line is showing and the setting is on; the
        // track name still goes into the album field.
        val title = if (lyric.isNotEmpty() && BluetoothLyricSettings.isBluetoothLyricEnabled(this)) lyric else track.name
        session?.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, track.name)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, track.duration * 1000L)
                .build()
        )
    }

    /**
     * START_STICKY asks the system to recreate the service after it kills it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        trackObserver?.let { MusicPlayer.removeTrackObserver(it) }
        lyricObserver?.let { MusicPlayer.removeLyricObserver(it) }
        session?.release()
        super.onDestroy()
    }
}
