/*
 * Draws a rounded card that holds three masked, single-line password fields and an optional error
 * line, for use as an item inside a lazy list. The caller owns all four MutableState values. Each
 * field reads its text from one state and writes every keystroke back to it, so the caller can
 * validate and submit the current text later. The error line only reads errorMsg and nothing here
 * sets it, so validation results must be written by other code.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared as an extension of LazyItemScope, so it can only be called from inside a lazy list item
 * block; the receiver is not otherwise used in the body.
 */
@Composable
internal fun LazyItemScope.ChangePasswordItem(
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    errorMsg: MutableState<String>
) {
    // Clip comes before background so the fill follows the 18.dp rounded corners. The border
    // reuses the same shape, and padding applied last keeps the content inset inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "设置新密码",
            color = LightTextSecondary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Default,
            fontWeight = FontWeight.Medium
        )

        // PasswordVisualTransformation only masks what is drawn; oldPassword still holds the plain
        // text the user typed.
        OutlinedTextField(
            value = oldPassword.value,
            onValueChange = { oldPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("原密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = LightAccent,
                unfocusedBorderColor = LightBorder,
                focusedLabelColor = LightAccent,
                focusedContainerColor = LightSurface,
                unfocusedContainerColor = LightSurface,
                cursorColor = LightAccent
            ),
            shape = RoundedCornerShape(12.dp)
        )

        // The three fields share identical colors and shape; only the bound state and the label
        // differ.
        OutlinedTextField(
            value = newPassword.value,
            onValueChange = { newPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("新密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = LightAccent,
                unfocusedBorderColor = LightBorder,
                focusedLabelColor = LightAccent,
                focusedContainerColor = LightSurface,
                unfocusedContainerColor = LightSurface,
                cursorColor = LightAccent
            ),
            shape = RoundedCornerShape(12.dp)
        )

        OutlinedTextField(
            value = confirmPassword.value,
            onValueChange = { confirmPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("确认新密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = LightAccent,
                unfocusedBorderColor = LightBorder,
                focusedLabelColor = LightAccent,
                focusedContainerColor = LightSurface,
                unfocusedContainerColor = LightSurface,
                cursorColor = LightAccent
            ),
            shape = RoundedCornerShape(12.dp)
        )

        // An empty string hides the error line completely, and spacedBy then adds no gap for it,
        // so setting errorMsg back to empty collapses the card to its three fields.
        if (errorMsg.value.isNotEmpty()) {
            Text(
                text = errorMsg.value,
                color = AccentRed,
                fontSize = 12.sp,
                fontFamily = FontFamily.Default
            )
        }
    }
}
