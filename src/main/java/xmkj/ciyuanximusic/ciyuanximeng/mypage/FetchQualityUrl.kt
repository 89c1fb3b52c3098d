/*
 * Forwards the song and the chosen quality to fetchPlayUrl and returns its result unchanged.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

suspend fun fetchQualityUrl(
    lSong: MusicSourceService.Song,
    newQuality: MusicSourceService.Quality
) = fetchPlayUrl(lSong, newQuality)
