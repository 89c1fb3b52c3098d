/*
 * Builds a rounded settings card with rows for version update, optional admin entries, the user
 * agreement, the privacy policy and a group chat link. Each row is clickable and followed by a
 * thin divider, except the last. Tapping the version row sets checkingUpdate to true and launches
 * checkVersionUpdate on the supplied scope. The same state disables that row and adds a checking
 * label to its subtitle. The log and audio-quality rows appear only while UserSession.isAdmin or
 * isSuperAdmin is true. The group row opens an external link itself, with two fallbacks.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * An extension on LazyItemScope, so it can be emitted as an item of a lazy list. It keeps no state
 * of its own, so what it shows comes from checkingUpdate, currentVersion and UserSession at
 * composition time.
 */
@Composable
internal fun LazyItemScope.VersionAndLinksItem(
    scope: CoroutineScope,
    context: Context,
    onLogClick: () -> Unit,
    onAudioQualityInfoClick: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    checkingUpdate: MutableState<Boolean>,
    currentVersion: Ref.ObjectRef<String>
) {
    // Clip and border use the same 18.dp shape, so the background and the 0.5.dp outline follow
    // the same corners. Ripples from the clickable rows inside are clipped to that shape as well.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 版本更新
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !checkingUpdate.value) {
                    // Set before launching, so a second tap finds the row already disabled.
                    // Nothing here sets it back to false, so the row stays disabled until
                    // checkVersionUpdate, or other code holding this state, resets it.
                    checkingUpdate.value = true
                    // The check runs in the caller's scope, so it is cancelled with that scope
                    // rather than when this item leaves composition.
                    scope.launch {
                        checkVersionUpdate(context, checkingUpdate)
                    }
                }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column the leftover width, which pins the arrow icon to the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "版本更新",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Default,
                    color = LightTextPrimary
                )
                // currentVersion is a plain Ref, not snapshot state, so writing its element does
                // not recompose by itself. The new value shows on the next recomposition, for
                // example when checkingUpdate changes. With element "1.2.0" and checking true the
                // text reads "当前版本 v1.2.0（检测中...）". With checking false the suffix is empty.
                Text(
                    "当前版本 v${currentVersion.element}${if (checkingUpdate.value) "（检测中...）" else ""}",
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Default,
                    color = LightTextSecondary
                )
            }
            Icon(
                painter = IconsEx.ArrowRight(),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LightTextMuted
            )
        }
        // Inset 16.dp on both sides to line up with the row text padding.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = LightBorder
        )

        // 应用日志（仅管理员可见）
        if (UserSession.isAdmin) {
            // Shown only for admins. Its divider sits inside the same if, so a hidden row leaves
            // no doubled divider.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onLogClick() }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "应用日志",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Default,
                        color = LightTextPrimary
                    )
                    Text(
                        "查看音源调用日志",
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Default,
                        color = LightTextSecondary
                    )
                }
                Icon(
                    painter = IconsEx.ArrowRight(),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = LightTextMuted
                )
            }
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = LightBorder
            )
        }

        // C语言音质监测（仅超级管理员可见）
        if (UserSession.isSuperAdmin) {
            // Gated on isSuperAdmin separately from isAdmin, so it appears whenever that flag is
            // true, whatever isAdmin is.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onAudioQualityInfoClick() }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "C语言音质监测",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Default,
                        color = LightTextPrimary
                    )
                    Text(
                        "实时查看母带参数、频谱、响度",
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Default,
                        color = LightTextSecondary
                    )
                }
                Icon(
                    painter = IconsEx.ArrowRight(),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = LightTextMuted
                )
            }
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = LightBorder
            )
        }

        // 用户协议
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onUserAgreementClick() }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // These two rows have no subtitle, so SpaceBetween alone separates the title from the
            // arrow, without a weighted column.
            Text(
                "用户协议",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Default,
                color = LightTextPrimary
            )
            Icon(
                painter = IconsEx.ArrowRight(),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LightTextMuted
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = LightBorder
        )

        // 隐私政策
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPrivacyPolicyClick() }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "隐私政策",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Default,
                color = LightTextPrimary
            )
            Icon(
                painter = IconsEx.ArrowRight(),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LightTextMuted
            )
        }
        // The last divider; the group row below ends the card without one.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = LightBorder
        )

        // 加入QQ群聊
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tries the app URI scheme first. startActivity throws when no activity can
                    // handle the intent, and that sends control to the web fallback.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=123456789&card_type=group&source=qrcode"))
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        try {
                            // The second attempt opens an https URL, which a browser can usually
                            // handle. The message is shown only if this attempt also throws.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://qm.qq.com/cgi-bin/qm/qr?k=YOUR_GROUP_KEY"))
                            context.startActivity(intent)
                        } catch (ex: Exception) {
                            // Any exception from the fallback lands here, not only a missing app,
                            // so this message covers every failure of both attempts.
                            DynamicIslandHost.show("未安装 QQ，无法加入群聊 (｡•́︿•̀｡)")
                        }
                    }
                }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Uses both weight and SpaceBetween. The weighted column already fills the spare
            // width, so the arrow still sits flush right.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "加入群聊",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Default,
                    color = LightTextPrimary
                )
                // The subtitle is a fixed string, separate from the uin inside the intent URI, so
                // changing the group means editing both.
                Text(
                    "QQ群：123456789",
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Default,
                    color = LightTextSecondary
                )
            }
            Icon(
                painter = IconsEx.ArrowRight(),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LightTextMuted
            )
        }
    }
}
