/*
 * Maps each navigation target to the screen that draws it and wires each screen's callbacks back
 * into shared state. The invoke operator gets the target chosen by the main navigation's
 * AnimatedContent. It picks one branch and passes that target's own fields, such as playlist ids
 * and room ids, into the screen. Navigation goes through MainActivity.navigateTo and navigateBack
 * on the shared navStack. The callbacks also read or write initialKeyword, userSessionVersion,
 * suspendedRoom, selectedTab and the activity's showPlay flag directly. Because
 * userSessionVersion.value is read during composition, any write to it recomposes the screens that
 * receive it.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatScreen
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatSettingsScreen
import xmkj.ciyuanximusic.ciyuanximeng.chat.MemberListScreen
import xmkj.ciyuanximusic.ciyuanximeng.feedback.FeedbackScreen
import xmkj.ciyuanximusic.ciyuanximeng.forget.ForgetPasswordScreen
import xmkj.ciyuanximusic.ciyuanximeng.home.HomeScreen
import xmkj.ciyuanximusic.ciyuanximeng.legal.PrivacyPolicyScreen
import xmkj.ciyuanximusic.ciyuanximeng.legal.UserAgreementScreen
import xmkj.ciyuanximusic.ciyuanximeng.log.LogScreen
import xmkj.ciyuanximusic.ciyuanximeng.login.LoginScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.AccountSecurityScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.CacheCleanScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.CiyuanxiAudioEffectScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.DownloadManagerScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.DualChannelLabScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.ExternalPlaylistImportScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.MasterExportScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.MasterQuotaUsageScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.MyPage
import xmkj.ciyuanximusic.ciyuanximeng.mypage.PlaylistDetailScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.PlaylistSettingsScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.RecentPlayScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.QrScanScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.XimengAudioEffectScreen
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ranking.RankingScreen
import xmkj.ciyuanximusic.ciyuanximeng.search.SearchScreen
import xmkj.ciyuanximusic.ciyuanximeng.settings.AudioQualityInfoScreen
import xmkj.ciyuanximusic.ciyuanximeng.settings.CrashLogScreen
import xmkj.ciyuanximusic.ciyuanximeng.settings.SettingsScreen
import xmkj.ciyuanximusic.ciyuanximeng.sponsor.SponsorAuthorScreen
import xmkj.ciyuanximusic.ciyuanximeng.together.AddAdminScreen
import xmkj.ciyuanximusic.ciyuanximeng.together.TogetherRoomDetailScreen

/**
 * Content of the main navigation's AnimatedContent: renders the screen for the current [ScreenTarget].
 */
data class MainScreenContent(
    private val activity: MainActivity,
    private val navStack: MutableState<List<ScreenTarget>>,
    private val initialKeyword: MutableState<String>,
    private val userSessionVersion: MutableState<Int>,
    private val suspendedRoom: MutableState<SuspendedRoom?>,
    private val selectedTab: MutableState<Int>,

) {
    /**
     * Declared as an operator so an instance can be called like a composable function with a scope
     * and a target. Reading the held states' values here subscribes this call to their changes, so
     * a write to selectedTab or userSessionVersion redraws the current branch.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, target: ScreenTarget) {
        // Dispatches by target subtype. Targets that carry data, such as PlaylistDetail, are
        // smart-cast inside their branch, which is how fields like target.playlistId are read
        // without explicit casts.
        when (target) {
                is ScreenTarget.Search -> {
                    // Search reads its starting text from initialKeyword and writes every edit
                    // back into it. After leaving and reopening Search, the last typed keyword
                    // therefore shows again for as long as this state object lives.
                    SearchScreen(
                        onBack = { MainActivity.navigateBack(navStack) },
                        onKeywordChange = { initialKeyword.value = it },
                        initialKeyword = initialKeyword.value,
                    )
                }

                is ScreenTarget.Settings -> {
                    // Settings works as a hub: apart from onBack, each callback only navigates to
                    // a fixed target with no arguments. Adding an entry here needs both a
                    // ScreenTarget and a matching branch in this when.
                    SettingsScreen(
                        onBack = { MainActivity.navigateBack(navStack) },
                        onAudioEffectLog = { MainActivity.navigateTo(navStack, ScreenTarget.Log) },
                        onAccountSecurity = { MainActivity.navigateTo(navStack, ScreenTarget.AccountSecurity) },
                        onPrivacyPolicy = { MainActivity.navigateTo(navStack, ScreenTarget.PrivacyPolicy) },
                        onUserAgreement = { MainActivity.navigateTo(navStack, ScreenTarget.UserAgreement) },
                        onFeedback = { MainActivity.navigateTo(navStack, ScreenTarget.Feedback) },
                        onCacheClean = { MainActivity.navigateTo(navStack, ScreenTarget.CacheClean) },
                        onAudioQualityInfo = { MainActivity.navigateTo(navStack, ScreenTarget.AudioQualityInfo) },
                        onCrashLog = { MainActivity.navigateTo(navStack, ScreenTarget.CrashLog) },
                        onAudioEffect = { MainActivity.navigateTo(navStack, ScreenTarget.AudioEffect) },
                        onNativeAudioEffect = { MainActivity.navigateTo(navStack, ScreenTarget.NativeAudioEffect) },
                        onMasterExport = { MainActivity.navigateTo(navStack, ScreenTarget.MasterExport) },
                        onSponsor = { MainActivity.navigateTo(navStack, ScreenTarget.Sponsor) },
                    )
                }

                is ScreenTarget.Log -> {
                    LogScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.Login -> {
                    // On success the session version is refreshed before navigateBack runs, so the
                    // screen shown next is composed with the new session value. Password recovery
                    // is opened from here via navigateTo rather than replacing the login page.
                    LoginScreen(
                        onBack = { MainActivity.navigateBack(navStack) },
                        onLoginSuccess = {
                            MainActivity.refreshUserSession(userSessionVersion)
                            MainActivity.navigateBack(navStack)
                        },
                        onForgetPassword = { MainActivity.navigateTo(navStack, ScreenTarget.ForgetPassword) },
                    )
                }

                is ScreenTarget.ForgetPassword -> {
                    // A successful reset takes a single back step, the same as onBack, so it
                    // returns to whatever opened this screen, such as Login, without closing the
                    // login flow.
                    ForgetPasswordScreen(
                        onBack = { MainActivity.navigateBack(navStack) },
                        onResetSuccess = { MainActivity.navigateBack(navStack) },
                    )
                }

                is ScreenTarget.AudioEffect -> {
                    XimengAudioEffectScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.NativeAudioEffect -> {
                    CiyuanxiAudioEffectScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.AccountSecurity -> {
                    AccountSecurityScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.PrivacyPolicy -> {
                    PrivacyPolicyScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.UserAgreement -> {
                    UserAgreementScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.Feedback -> {
                    FeedbackScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.PlaylistDetail -> {
                    // The three identifying fields pass through unchanged. The settings callback
                    // builds its PlaylistSettings target from the values the screen hands back,
                    // not from this target.
                    PlaylistDetailScreen(
                        playlistId = target.playlistId,
                        isCloud = target.isCloud,
                        playlistName = target.playlistName,
                        onBack = { MainActivity.navigateBack(navStack) },
                        onPlaylistSettings = { pid, cloud, name ->
                            MainActivity.navigateTo(navStack, ScreenTarget.PlaylistSettings(pid, cloud, name))
                        },
                    )
                }

                is ScreenTarget.PlaylistSettings -> {
                    // onImport reuses this target's playlist id, cloud flag and name as the import
                    // destination, so the import screen knows which playlist to fill. onDone runs
                    // navigateBack twice on the same navStack, so a single Done tap performs
                    // whatever one back step does two times over.
                    PlaylistSettingsScreen(
                        playlistId = target.playlistId,
                        isCloud = target.isCloud,
                        playlistName = target.playlistName,
                        onBack = { MainActivity.navigateBack(navStack) },
                        onImport = {
                            MainActivity.navigateTo(
                                navStack,
                                ScreenTarget.ExternalPlaylistImport(target.playlistId, target.isCloud, target.playlistName),
                            )
                        },
                        onDone = {
                            // 两次返回：一次退掉本页，一次回到之前下一页（即歌单详情）
                            MainActivity.navigateBack(navStack)
                            MainActivity.navigateBack(navStack)
                        },
                    )
                }

                is ScreenTarget.TogetherRoomDetail -> {
                    // Suspending a room stores a SuspendedRoom built from the room id, cover and
                    // title that the screen reports. It leaves navStack alone, so leaving the page
                    // is still up to onBack. Adding an admin opens AddAdmin for the room id the
                    // screen passes, which may differ from target.roomId only if the screen
                    // reports another one.
                    TogetherRoomDetailScreen(
                        roomId = target.roomId,
                        onBack = { MainActivity.navigateBack(navStack) },
                        onSuspend = { rid, cover, title ->
                            suspendedRoom.value = SuspendedRoom(rid, cover, title)
                        },
                        onAddAdmin = { rid -> MainActivity.navigateTo(navStack, ScreenTarget.AddAdmin(rid)) },
                        sessionVersion = userSessionVersion.value,
                    )
                }

                is ScreenTarget.AddAdmin -> {
                    // Gets the same session value as the other screens, under the parameter name
                    // sessionKey. A session refresh therefore recomposes it in the same way.
                    AddAdminScreen(
                        roomId = target.roomId,
                        onBack = { MainActivity.navigateBack(navStack) },
                        sessionKey = userSessionVersion.value,
                    )
                }

                is ScreenTarget.DownloadManager -> {
                    // This screen and the following ones that take only onBack cannot open any
                    // other target through this class.
                    DownloadManagerScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.CacheClean -> {
                    CacheCleanScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.CrashLog -> {
                    CrashLogScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.AudioQualityInfo -> {
                    AudioQualityInfoScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.RecentPlay -> {
                    RecentPlayScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.MasterExport -> {
                    MasterExportScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.MasterQuotaUsage -> {
                    MasterQuotaUsageScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.ExternalPlaylistImport -> {
                    // The target's destination fields go straight to the screen. When opened from
                    // MyPage they are the defaults of ExternalPlaylistImport(); when opened from
                    // PlaylistSettings they name that playlist. Picking a playlist navigates
                    // forward to a new PlaylistDetail instead of going back.
                    ExternalPlaylistImportScreen(
                        onBack = { MainActivity.navigateBack(navStack) },
                        onPlaylistDetail = { pid, cloud, name ->
                            MainActivity.navigateTo(navStack, ScreenTarget.PlaylistDetail(pid, cloud, name))
                        },
                        targetPlaylistId = target.targetPlaylistId,
                        targetIsCloud = target.targetIsCloud,
                        targetPlaylistName = target.targetPlaylistName,
                    )
                }

                is ScreenTarget.ChatSettings -> {
                    // MemberList is opened with no arguments, so the member screen gets nothing
                    // from navigation and receives only the session value.
                    ChatSettingsScreen(
                        onBack = { MainActivity.navigateBack(navStack) },
                        onMemberList = { MainActivity.navigateTo(navStack, ScreenTarget.MemberList) },
                        sessionVersion = userSessionVersion.value,
                    )
                }

                is ScreenTarget.MemberList -> {
                    MemberListScreen(
                        onBack = { MainActivity.navigateBack(navStack) },
                        sessionVersion = userSessionVersion.value,
                    )
                }

                is ScreenTarget.QrScan -> {
                    QrScanScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.DualChannelLab -> {
                    DualChannelLabScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.Sponsor -> {
                    SponsorAuthorScreen(onBack = { MainActivity.navigateBack(navStack) })
                }

                is ScreenTarget.Home -> {
                    // Bottom tab content: 0 home, 1 chat, 2 ranking, 3 my page
                    when (selectedTab.value) {
                        // Any selectedTab value outside 0 to 3 falls through to the empty else
                        // branch, so Home then shows no tab content at all.
                        0 -> {
                            // There are two ways into Search. onKeywordSearch stores the keyword
                            // in initialKeyword before navigating, so Search opens pre-filled; for
                            // example, tapping a keyword such as "rock" makes Search start with
                            // "rock". onSearch leaves initialKeyword untouched, so Search shows
                            // whatever keyword was stored last. Entering a room navigates to
                            // TogetherRoomDetail with the room id the screen supplies.
                            HomeScreen(
                                onSearch = { MainActivity.navigateTo(navStack, ScreenTarget.Search) },
                                onKeywordSearch = { keyword ->
                                    initialKeyword.value = keyword
                                    MainActivity.navigateTo(navStack, ScreenTarget.Search)
                                },
                                onQrScan = { MainActivity.navigateTo(navStack, ScreenTarget.QrScan) },
                                onPlaylistDetail = { pid, cloud, name ->
                                    MainActivity.navigateTo(navStack, ScreenTarget.PlaylistDetail(pid, cloud, name))
                                },
                                onLogin = { MainActivity.navigateTo(navStack, ScreenTarget.Login) },
                                onRecentPlay = { MainActivity.navigateTo(navStack, ScreenTarget.RecentPlay) },
                                onEnterRoom = { rid -> MainActivity.navigateTo(navStack, ScreenTarget.TogetherRoomDetail(rid)) },
                                sessionVersion = userSessionVersion.value,
                            )
                        }

                        1 -> {
                            // onPlayTrack ignores its TrackInfo argument and only sets the
                            // activity's showPlay flag to true, so this callback never decides
                            // which track plays.
                            ChatScreen(
                                onChatSettings = { MainActivity.navigateTo(navStack, ScreenTarget.ChatSettings) },
                                onLogin = { MainActivity.navigateTo(navStack, ScreenTarget.Login) },
                                onPlayTrack = { _: MusicPlayer.TrackInfo -> activity.showPlay = true },
                                sessionVersion = userSessionVersion.value,
                            )
                        }

                        2 -> {
                            // Ranking takes no session value, so a session refresh passes it no
                            // new argument, unlike the other three tabs.
                            RankingScreen(onLogin = { MainActivity.navigateTo(navStack, ScreenTarget.Login) })
                        }

                        3 -> {
                            // MyPage is the only tab given onSessionChanged. It reports session
                            // changes through refreshUserSession with the shared
                            // userSessionVersion, which every screen here that reads
                            // sessionVersion depends on. The external import is opened with
                            // default arguments, so no destination playlist is set from this
                            // route.
                            MyPage(
                                onSettings = { MainActivity.navigateTo(navStack, ScreenTarget.Settings) },
                                onLogin = { MainActivity.navigateTo(navStack, ScreenTarget.Login) },
                                onSessionChanged = { MainActivity.refreshUserSession(userSessionVersion) },
                                onPlaylistDetail = { pid, cloud, name ->
                                    MainActivity.navigateTo(navStack, ScreenTarget.PlaylistDetail(pid, cloud, name))
                                },
                                onDownloadManager = { MainActivity.navigateTo(navStack, ScreenTarget.DownloadManager) },
                                onRecentPlay = { MainActivity.navigateTo(navStack, ScreenTarget.RecentPlay) },
                                onExternalPlaylistImport = {
                                    MainActivity.navigateTo(navStack, ScreenTarget.ExternalPlaylistImport())
                                },
                                onMasterQuotaUsage = { MainActivity.navigateTo(navStack, ScreenTarget.MasterQuotaUsage) },
                                onDualChannelLab = { MainActivity.navigateTo(navStack, ScreenTarget.DualChannelLab) },
                                sessionVersion = userSessionVersion.value,
                            )
                        }

                        else -> {}
                    }
                }
            }
    }
}
