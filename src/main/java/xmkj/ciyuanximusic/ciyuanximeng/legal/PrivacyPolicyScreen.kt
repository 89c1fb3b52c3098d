/*
 * Shows the app's privacy policy as a full-screen Compose page, with a fixed top bar above a
 * scrolling white card of text. The system back gesture and the circular back button both call the
 * caller's onBack, so leaving the page is up to the caller. Bar height and side padding come from
 * rememberScreenInfo, so the layout follows the device. The card body is built from PrivacySection
 * headings and PrivacyText paragraphs, with SectionSpacer between sections.
 */
package xmkj.ciyuanximusic.ciyuanximeng.legal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

/**
 * Light palette private to this file, so the helper composables below share the same heading and
 * body colours as the page.
 */
private val LightBg = Color(0xFFFAFAFF)
private val LightCard = Color(0xFFFFFFFF)
private val LightBorder = Color(0xFFE8E8F0)
private val LightTextSecondary = Color(0xFF6A6A8A)
private val LightAccent = Color(0xFFFF6B8A)
private val DreamPink = Color(0xFFFF8FA3)

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    // Starts false on each entry into composition and is set to true once by the effect below.
    var animReady by remember { mutableStateOf(false) }
    // A state holder read through value; the launched effect reads it once at launch, so toggling
    // it later does not rerun the delay.
    val animOn = PageAnimationSettings.enabled
    val screenInfo = rememberScreenInfo()
    // Keyed on Unit, so it runs once per composition entry. With page animations on it waits 80 ms
    // before setting animReady; with them off it sets it at once.
    LaunchedEffect(Unit) { if (animOn.value) delay(80); animReady = true }
    // Takes over the system back action while this screen is composed and sends it to the same
    // onBack as the top-bar button.
    BackHandler { onBack() }

    // TopCenter alignment keeps the content column horizontally centred whenever its width limit
    // makes it narrower than the screen.
    Box(modifier = Modifier.fillMaxSize().background(LightBg), contentAlignment = Alignment.TopCenter) {
    // The width limit is applied after fillMaxSize, so the column fills the screen up to
    // screenInfo.contentMaxWidth and no further.
    Column(modifier = Modifier.fillMaxSize().contentMaxWidth(screenInfo.contentMaxWidth), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        
        // 顶栏
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(screenInfo.topBarHeight).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before background, border and clickable, so the fill, the border and the
            // click ripple all stay inside the 36 dp circle.
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(LightCard)
                    .border(0.5.dp, LightBorder, CircleShape).clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                // The auto-mirrored arrow flips in right-to-left layouts, and "返回" is its
                // accessibility description.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(20.dp), tint = LightTextPrimary)
            }
            Text("隐私政策", color = LightTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 10.dp))
        }

        // Only this column scrolls, so the top bar stays fixed. The padding comes after
        // verticalScroll, which puts it inside the scrolled content so it moves with the text.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = screenInfo.horizontalPadding, vertical = 12.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start

                ) {
                    // 内容卡片
                    Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = LightCard
            ) {
                Column(
                                    modifier = Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                        Text("次元心墨 CiYuanXiMu", color = LightTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                        Text("隐私政策", color = LightTextMuted, fontSize = 11.sp)
                    // An empty box with 8 dp top padding that serves as an 8 dp gap under the
                    // subtitle.
                    Box(modifier = Modifier.padding(top = 8.dp))
                                        // The parts are joined with + into one string, so they
                                        // render as a single wrapped paragraph rather than
                                        // separate Text items.
                                        PrivacyText(
                    "次元心墨音乐尊重并保护用户的个人信息与隐私。" +
                    "我们仅在必要范围内收集和使用您的数据，不会向第三方出售或披露。" +
                    "未经您的同意，我们不会收集精确位置、面部识别信息、指纹或其他生物识别信息。" +
                    "所有云端同步数据（收藏列表、歌单）均存储在您自己控制的服务器（Cloudflare R2）中。" +
                    "您可以随时通过卸载应用撤回授权。" +
                    "如有隐私相关问题，请通过作者主页或 GitHub 仓库中 Issue 联系我们。"
                    )
                    // Padding on all sides makes this empty box 24 dp tall (12 top plus 12
                    // bottom), a larger gap before the first numbered section.
                    Box(modifier = Modifier.padding(12.dp))

                    PrivacySection("一、收集的信息")
            PrivacyText("次元心墨\"收藏\"字段在同步到 Cloudflare R2 时，服务器日志可能记录您的请求 IP 地址。")
            PrivacyText("当您使用反馈功能时，我们收集您在反馈页面主动输入的内容（联系方式、反馈文本、截图）。")
            PrivacyText("网络扩展授权（CHANGE_NETWORK_STATE）仅用于检测暂停/恢复下载时的网络变化，不收集网络信息。")

                    SectionSpacer()
            PrivacySection("二、日志")
            PrivacyText("次元心墨不会在本地日志中记录您的个人信息或敏感数据。所有日志信息均在应用内部处理，不会对外发送。")

                    SectionSpacer()
            PrivacySection("三、用户反馈")
            PrivacyText("您在反馈页面提交的信息将通过邮件发送到 feedback@developer.example 用于开发者回复和问题修复。")
            PrivacyText("我们不会向任何第三方出售或提供您的个人信息或反馈内容。")

                    SectionSpacer()
            PrivacySection("四、第三方服务")
            PrivacyText("云端同步使用 Cloudflare R2 对象存储（您可自行配置 Worker 端点），数据传输采用 HTTPS 加密。")
            PrivacyText("应用内嵌的网易云音乐公共 API（music.163.com）和 QQ 音乐公共 API 为第三方服务，仅用于音乐搜索和播放链接获取。")
            PrivacyText("使用第三方服务时，其隐私政策将适用，次元心墨不控制也不对第三方的隐私政策负责。")

                    SectionSpacer()
            PrivacySection("五、儿童隐私")
            PrivacyText("次元心墨可供所有年龄的用户使用。我们不会故意收集儿童的个人信息。")

                    SectionSpacer()
                            PrivacySection("六、隐私政策更新")
                            PrivacyText("我们可能会不时更新本隐私政策，任何重大变更将通过应用内通知或 GitHub 发布的新版本向您发出通知。")
                            PrivacyText("将本隐私政策定期告知您的权利中包括您对酷我音乐的使用受酷我用户协议和酷我隐私政策的约束，您同意点击\"同意\"并继续使用次元心墨或作出类似确认授权，即表示您明确同意遵守酷我用户协议和酷我隐私政策。")

            SectionSpacer()
                                                                // Two spacers in a row put a double gap before this
                                                                // unnumbered section.
                                                                SectionSpacer()
                                            PrivacySection("生活版音乐源")
                            PrivacyText("源码参考 sample-author/sample-project (AGPL-3.0)。使用次元心墨的生活版音乐进行音乐搜索、播放和下载功能时，次元心墨使用以上提供的音乐源为您提供音乐服务。对于以上音乐源提供的视频和音频内容，我们始终不声明其权属。如果该些音乐源存在侵犯您权益的内容（包括但不限于著作权、其他权利等），请您及时与其联系或向我们反馈，我们会积极协助您处理。")

                            SectionSpacer()
            PrivacySection("七、联系我们")
            PrivacyText("如对本隐私政策有任何问题，请发送邮件至 feedback@developer.example。")

                    // Leaves 80 dp of empty scroll space after the last paragraph.
                    Box(modifier = Modifier.height(80.dp))
                }
            }
        }
    }
    }
}

@Composable
private fun PrivacySection(title: String) {
    // Vertical padding of 4 dp above and 6 dp below gives each heading 10 dp of space in total,
    // with more on the side of the text it introduces.
    Text(title, color = LightAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp, bottom = 6.dp))
}

@Composable
private fun PrivacyText(content: String) {
    // A 20 sp line height on 13 sp text gives about 1.54 line spacing for the long multi-line
    // paragraphs.
    Text(content, color = LightTextSecondary, fontSize = 13.sp, lineHeight = 20.sp)
}


