/*
 * Composable lazy-list item that lets the user edit a profile signature held in a caller-owned
 * MutableState<String>. The text field reads that state and writes each edit back into it, so the
 * caller and the save button see the same value. A caption above the field and a hint below it
 * frame the input inside a rounded, bordered card.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SignatureField(
    signatureState: MutableState<String>
) {
    // Delegating with `by` sends reads and writes to the caller's state object, so edits made here
    // are visible wherever that state is shared, and each change triggers recomposition.
    var signature by signatureState
    Column(
        Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(18.dp))
        .background(LightCard)
        .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
        .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.Start
) {
    Text("个性签名", fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default, color = LightTextSecondary)

    // onValueChange stores each edit unchanged into the shared state, so the saved value is
    // exactly what was typed.
    OutlinedTextField(
        value = signature,
        onValueChange = { signature = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = false,
        maxLines = 4,
        label = { Text("签名") },
        placeholder = { Text("写点什么，让大家记住你…", fontSize = 13.sp, color = LightTextMuted) },
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = LightAccent,
            unfocusedBorderColor = LightBorder,
            focusedContainerColor = LightSurface,
            unfocusedContainerColor = LightSurface,
            cursorColor = LightAccent,
            focusedLabelColor = LightAccent
        )
    )

    // This hint is static text shown under the field.
    Text("签名会展示在个人主页，最多200字", fontSize = 11.sp, fontFamily = FontFamily.Default, color = LightTextMuted)
}
}
