package xmkj.ciyuanximusic.ciyuanximeng.legal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$PrivacyPolicyScreenKt` {
   /**
    * This is a val, not a function, so the lambda is created once when the object first
    * initializes, and every read returns that same instance.
    */
   internal val lambda_1: @Composable () -> Unit = {
      Column(modifier = Modifier.padding(16.dp)) {
         // The 18 sp bold title stands out against the 11 sp muted lines used for the update line
         // and the footer.
         Text(
            text = "次元惜隐私政策",
            color = LightTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
         )
         // The 4 dp top padding keeps the update line close to the title. The spacer after it is
         // what separates the header from the first section.
         Text(
            text = "更新日期：2026年07月20日",
            modifier = Modifier.padding(top = 4.dp),
            color = LightTextMuted,
            fontSize = 11.sp
         )
         SectionSpacer()
         PrivacySection("一、引言")
         PrivacyText(
            "欢迎使用次元惜（以下简称\"本应用\"）。我们非常重视您的隐私。本隐私政策旨在向您说明我们如何收集、使用、存储和保护您的个人信息。请您在使用本应用前，仔细阅读并充分理解本政策的全部内容。"
         )
         SectionSpacer()
         PrivacySection("二、信息收集")
         // Each list is a single string with its own item numbers and \n breaks, so each item
         // shows on its own line within one PrivacyText call. Adding an item means renumbering the
         // later ones by hand.
         PrivacyText(
            "本应用在运行过程中可能会收集以下信息：\n1. 设备信息：包括设备标识符（Android ID 的 MD5 哈希值）、操作系统版本、设备型号，用于应用启动统计与异常排查；\n2. 使用行为：包括搜索关键词、播放记录、听歌时长、新歌数量，用于改进推荐与服务质量；\n3. 账号信息：当您选择登录时，会收集您的用户名、邮箱、头像、昵称等账号资料；\n4. 反馈信息：当您主动提交反馈建议时，会记录您的次惜号、昵称及反馈内容。"
         )
         SectionSpacer()
         PrivacySection("三、信息使用")
         PrivacyText(
            "我们收集的信息将仅用于以下用途：\n1. 提供并优化应用核心功能（音乐播放、歌单管理、听歌房间等）；\n2. 统计分析应用使用情况，改进产品体验；\n3. 排查应用崩溃与异常，提升稳定性；\n4. 处理用户反馈与建议；\n5. 在您明确授权的前提下，提供个性化服务。"
         )
         SectionSpacer()
         PrivacySection("四、信息存储与保护")
         PrivacyText(
            "1. 您的账号信息存储于服务器端数据库中，密码使用单向哈希加密存储；\n2. 听歌统计、行为日志等数据在服务器端持久化存储；\n3. 部分缓存数据（如歌词、封面）存储在您的本地设备中；\n4. 我们采取合理的技术与管理措施保护您的个人信息不被未授权访问、披露或篡改。"
         )
         SectionSpacer()
         PrivacySection("五、信息共享")
         PrivacyText(
            "除以下情形外，我们不会向任何第三方共享您的个人信息：\n1. 获得您的明确同意；\n2. 根据法律法规或政府机关的要求；\n3. 为维护本应用的合法权益（如应对诉讼）；\n4. 在合并、收购等交易中，作为资产转移的一部分。"
         )
         SectionSpacer()
         PrivacySection("六、用户权利")
         PrivacyText(
            "您对您的个人信息享有以下权利：\n1. 查询权：您可在\"我的\"页面查看您的账号信息与听歌统计；\n2. 更正权：您可修改您的昵称、头像等资料；\n3. 删除权：您可通过卸载本应用删除本地数据；服务器端数据可联系管理员申请删除；\n4. 退出登录权：您可随时退出登录，退出后不再上报新的行为数据。"
         )
         SectionSpacer()
         PrivacySection("七、未成年人保护")
         PrivacyText(
            "本应用不针对未成年人提供服务。若您是未满 18 周岁的未成年人，请在监护人指导下使用本应用，并在监护人同意后提交个人信息。"
         )
         SectionSpacer()
         PrivacySection("八、声明")
         PrivacyText(
            "本应用所有音源、歌词、封面等内容均来自第三方公开接口，版权归原作者及原平台所有。本应用仅供学习与参考请勿用于非法用途。如有侵犯您的合法权益，请联系我们及时处理。"
         )
         SectionSpacer()
         PrivacySection("九、政策更新")
         PrivacyText(
            "本隐私政策可能会不定期更新。更新后的政策将在本页面发布，并以应用内通知或弹窗形式提醒您。继续使用本应用即视为您同意更新后的政策。"
         )
         SectionSpacer()
         PrivacySection("十、联系我们")
         PrivacyText("若您对本隐私政策有任何疑问、意见或建议，可通过应用内\"设置 → 反馈与建议\"向我们反馈。")
         // Two spacers in a row double the gap before the footer compared with the single spacer
         // between sections.
         SectionSpacer()
         SectionSpacer()
         // fillMaxWidth makes the Text span the Column's width, so TextAlign.Center centers the
         // footer across the page rather than inside a box that only wraps the text.
         Text(
            text = "© 2026 次元惜",
            modifier = Modifier.fillMaxWidth(),
            color = LightTextMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
         )
      }
   }
}
