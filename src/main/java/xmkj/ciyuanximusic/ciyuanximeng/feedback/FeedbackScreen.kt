/*
 * Collects feedback text and an optional contact, then hands them to the user's mail app as a
 * mailto intent; nothing is sent by the code itself. The submit button runs three steps in order:
 * it checks the content, builds a body from the fields, the session and the device, and starts the
 * intent. Only a successful start clears the content. When no mail app handles the intent, a
 * notice shows the address to write to instead.
 */
package xmkj.ciyuanximusic.ciyuanximeng.feedback

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatTopBar
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightAccent
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightBg
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightCard
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightTextMuted
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightTextSecondary
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** Where feedback goes, as the privacy policy tells the user. */
internal const val FEEDBACK_EMAIL = "feedback@developer.example"

/** 意见反馈：反馈内容与联系方式，通过邮件发给开发者（隐私政策所写的地址）。 */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Held with remember, so the text survives recomposition but is lost when the screen leaves
    // composition.
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    BackHandler { onBack() }
    Column(Modifier.fillMaxSize().background(LightBg)) {
        ChatTopBar("意见反馈", onBack)
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("告诉我们你的想法和意见，我们会通过邮件收到并回复。", color = LightTextSecondary, fontSize = 13.sp)
            // An edit that would make the text longer than 500 characters is rejected as a whole.
            // A paste that crosses the limit therefore leaves the field unchanged rather than cut
            // off at 500.
            OutlinedTextField(content.value, { if (it.length <= 500) content.value = it }, Modifier.fillMaxWidth().height(160.dp),
                placeholder = { Text("反馈内容（必填，最多500字）") })
            OutlinedTextField(contact.value, { contact.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text("联系方式（选填：邮箱或QQ）") })
            Text("提交反馈", color = LightCard, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(LightAccent).clickable {
                    // isBlank treats whitespace-only content as empty, and the check runs before
                    // any intent is built.
                    if (content.value.isBlank()) {
                        DynamicIslandHost.show("请先填写反馈内容~")
                        return@clickable
                    }
                    val body = buildString {
                        appendLine(content.value.trim())
                        appendLine()
                        // The contact line appears only when something non-blank was typed,
                        // trimmed as the content is.
                        if (contact.value.isNotBlank()) appendLine("联系方式：${contact.value.trim()}")
                        // The account line is added only while logged in, so feedback sent while
                        // logged out carries no account id.
                        if (UserSession.isLoggedIn) appendLine("次惜号：${UserSession.ciyuanxiId}（${UserSession.username}）")
                        append("设备：${Build.BRAND} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
                    }
                    // ACTION_SENDTO with a mailto Uri limits the receivers to apps that handle
                    // email addresses; subject and body travel as extras.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_EMAIL"))
                        .putExtra(Intent.EXTRA_SUBJECT, "次元惜意见反馈")
                        .putExtra(Intent.EXTRA_TEXT, body)
                    try {
                        context.startActivity(intent)
                        // The content is cleared only after startActivity returns without
                        // throwing. The contact field keeps its value for a later report.
                        content.value = ""
                        DynamicIslandHost.show("感谢反馈，请在邮件中发送~")
                    } catch (e: ActivityNotFoundException) {
                        DynamicIslandHost.show("未找到邮件应用，请发送至 $FEEDBACK_EMAIL")
                    }
                }.padding(vertical = 12.dp))
            // The same constant is shown here so the address is visible even before any submit
            // attempt.
            Text("也可直接发送邮件至 $FEEDBACK_EMAIL", color = LightTextMuted, fontSize = 11.sp)
        }
    }
}
