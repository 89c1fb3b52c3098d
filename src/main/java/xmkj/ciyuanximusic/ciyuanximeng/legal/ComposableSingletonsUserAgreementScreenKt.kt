/*
 * Builds the user-agreement page body as one composable lambda held in an object field, using the
 * same layout as the privacy page. A padded Column shows a bold title, a muted update line, ten
 * sections and a centered footer. Each section is a SectionSpacer call, then an AgreeSection
 * heading, then an AgreeText body. The order of these calls is the order readers see, so moving a
 * call block reorders the agreement. Nothing here reads state or takes input.
 */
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

// Named apart from the class the Compose compiler makes for UserAgreementScreen.kt's own lambdas.
internal object UserAgreementText {
   /**
    * The lambda is built once at object initialization, and every read of this val returns that
    * same instance.
    */
   internal val lambda_1: @Composable () -> Unit = {
      Column(modifier = Modifier.padding(16.dp)) {
         Text(
            text = "次元惜用户协议",
            color = LightTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
         )
         // The 4 dp top padding keeps the update line close to the title.
         Text(
            text = "更新日期：2026年07月20日",
            modifier = Modifier.padding(top = 4.dp),
            color = LightTextMuted,
            fontSize = 11.sp
         )
         SectionSpacer()
         AgreeSection("一、协议接受")
         // Short sections pass their paragraph inline on one line. Longer ones are split across
         // lines in the source, but each is still a single string argument.
         AgreeText("欢迎使用次元惜（以下简称\"本应用\"）。请您在使用本应用前，仔细阅读并充分理解本协议的全部内容。您注册、登录或以任何方式使用本应用，即视为您已阅读并同意接受本协议的全部条款。若您不同意本协议的任何内容，请立即停止使用本应用。")
         SectionSpacer()
         AgreeSection("二、账号注册与使用")
         // Items are numbered inside the string and split with \n, so they render as separate
         // lines of one AgreeText. Inserting an item means renumbering the ones after it.
         AgreeText(
            "1. 您在注册账号时应提供真实、准确、完整的资料；\n2. 您应妥善保管账号与密码，因您保管不善导致的损失由您自行承担；\n3. 您不得将账号转让、出借给他人使用；\n4. 如发现账号存在安全隐患，请立即修改密码或联系管理员；\n5. 每位用户会获得一个唯一的\"次惜号\"，用于在本应用内的身份识别。"
         )
         SectionSpacer()
         AgreeSection("三、用户行为规范")
         AgreeText(
            "您在使用本应用时应遵守以下规范：\n1. 遵守中华人民共和国相关法律法规；\n2. 不得利用本应用从事任何违法违规活动；\n3. 不得发布、传播侵犯他人知识产权、隐私权等合法权益的内容；\n4. 不得干扰、破坏本应用的正常运行，或攻击本应用的服务器；\n5. 不得冒用他人身份，或以虚假信息误导其他用户；\n6. 在听歌房间等公共场景中，应文明互动，尊重他人。"
         )
         SectionSpacer()
         AgreeSection("四、内容声明")
         AgreeText(
            "1. 本应用内的音乐、歌词、封面等内容均来自第三方公开接口，版权归原作者及原平台所有；\n2. 本应用不存储任何音源文件，仅提供播放与发现服务；\n3. 用户不得通过本应用进行任何形式的商业使用；\n4. 本应用仅供学习与参考请勿用于非法用途；\n5. 如发现本应用内存在侵权内容，请联系我们及时处理。"
         )
         SectionSpacer()
         AgreeSection("五、知识产权")
         AgreeText(
            "1. 本应用的软件代码、界面设计、图标、文案等知识产权归本应用开发者所有；\n2. 未经书面授权，您不得复制、修改、传播本应用的任何部分；\n3. 您在本应用内创建的歌单、评论等内容，知识产权归您所有，但您授予本应用在服务范围内使用该内容的许可。"
         )
         SectionSpacer()
         AgreeSection("六、服务变更与终止")
         AgreeText(
            "1. 本应用可能会根据运营需要，随时变更、暂停或终止部分或全部服务；\n2. 您若违反本协议约定，本应用有权随时限制、冻结或终止您的账号；\n3. 您可随时通过卸载本应用或退出登录的方式终止使用本服务；\n4. 服务终止后，本应用没有义务为您保留账号中的任何数据。"
         )
         SectionSpacer()
         AgreeSection("七、免责声明")
         AgreeText(
            "1. 本应用不保证服务不间断、稳定、无错误；\n2. 因网络状况、设备故障、第三方服务等不可抗力导致的损失，本应用不承担责任；\n3. 本应用不对第三方音源内容的合法性、准确性、完整性作出保证；\n4. 您使用本应用产生的任何直接或间接损失，本应用不承担责任。"
         )
         SectionSpacer()
         AgreeSection("八、协议修改")
         AgreeText(
            "本协议可能会不定期修订。修订后的协议将在本页面发布，并以应用内通知或弹窗形式提醒您。继续使用本应用即视为您同意修订后的协议。若您不同意修订内容，请停止使用本应用。"
         )
         SectionSpacer()
         AgreeSection("九、适用法律")
         AgreeText("本协议的订立、执行与解释均适用中华人民共和国法律。因本协议产生的任何争议，双方应友好协商解决；协商不成的，可向本应用开发者所在地有管辖权的人民法院提起诉讼。")
         SectionSpacer()
         AgreeSection("十、联系方式")
         AgreeText("若您对本协议有任何疑问、意见或建议，可通过应用内\"设置 → 反馈与建议\"向我们反馈。")
         SectionSpacer()
         // The second spacer doubles the gap before the footer, which sets it apart from the last
         // section.
         SectionSpacer()
         // fillMaxWidth stretches the Text across the Column, so the centered alignment applies
         // across the full page width.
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
