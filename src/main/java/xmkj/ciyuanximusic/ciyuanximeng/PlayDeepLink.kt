/*
 * Plays a requested track online when the music source is enabled, and otherwise plays a matching
 * song from the local library. When the source is enabled, a play URL is fetched from the track's
 * id, hash and source tag, then played. When it is disabled, local music is searched by name and
 * the first match is played from its local path; if there is no match, a toast says nothing was
 * found. MusicPlayer calls, the showPlay flag and toasts run on Dispatchers.Main.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalMusicScanner
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

suspend fun playDeepLink(
        name: String,
        track: MusicPlayer.TrackInfo,
        activity: MainActivity
) {
        // If the check throws, the source counts as enabled, so an error leads to the online path
        // rather than the local search.
        val sourceEnabled = try {
                MusicSourceService.isSourceEnabled()
        } catch (_: Exception) {
                true
        }

        if (sourceEnabled) {
                val id = track.id
                val hash = track.hash
                val source = MusicSourceService.SourceType.fromTag(track.source)
                val url = MusicSourceService.getPlayUrl(id, hash, "", "", type = source)
                // A null URL skips playback and shows the user no message.
                if (url != null) {
                        withContext(Dispatchers.Main) {
                                MusicPlayer.play(track, url)
                                activity.showPlay = true
                        }
                }
        } else {
                // Source disabled: fall back to a matching song from the local library
                withContext(Dispatchers.Main) {
                        Toast.makeText(activity,
                                "音源已被禁用，正在搜索本地音乐…",
                                Toast.LENGTH_SHORT).show()
                }

                // A failed search is treated like an empty result and ends in the "not found"
                // toast.
                val localSongs = try {
                        LocalMusicScanner.searchLocalMusic(name)
                } catch (_: Exception) {
                        emptyList()
                }

                // A song matches on its exact title ignoring case, or when the name appears inside
                // "title artist"; e.g. name "foo bar" matches title "Foo" by artist "Bar".
                val matched = localSongs.firstOrNull {
                        it.name.equals(name, ignoreCase = true) ||
                                (it.name + " " + it.artist).contains(name, ignoreCase = true)
                }

                if (matched != null) {
                        val localTrack = MusicPlayer.TrackInfo(
                                name = matched.name,
                                artist = matched.artist,
                                hash = "",
                                coverUrl = "",
                                duration = matched.duration,
                                id = matched.id,
                                localPath = matched.localPath,
                                qualityTags = emptyList()
                        )

                        // Only the local path replaces the queue, here with this single track at
                        // index 0, before playback starts.
                        MusicPlayer.playQueue = listOf(localTrack)
                        MusicPlayer.currentQueueIndex = 0

                        withContext(Dispatchers.Main) {
                                MusicPlayer.play(localTrack, localTrack.localPath)
                                activity.showPlay = true
                        }
                } else {
                        withContext(Dispatchers.Main) {
                                Toast.makeText(activity,
                                        "本地未找到该歌曲，音源已被禁用",
                                        Toast.LENGTH_LONG).show()
                        }
                }
        }
}
