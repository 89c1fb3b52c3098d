/*
 * Renders a lazy-list item card where the user types a new username and asks for it to be checked.
 * The username and status states belong to the caller and are shared with it. Typing writes the
 * username and clears the status, so an old check result never sits next to edited text. Tapping
 * the check bar launches checkUsername on the given scope with both states, and any non-empty
 * status text is shown at the end of the field.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both MutableStates are read during composition, so a change made by the caller or by a check
 * recomposes this card.
 */
class UsernameItemContent(
    private val scope: CoroutineScope,
    private val username: MutableState<String>,
    private val usernameStatus: MutableState<String>,
) {
    /**
     * As an operator extension on LazyItemScope, an instance can be called like a function, for
     * example content(), but only inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The same 18.dp shape is used for clip and border, so the outline follows the clipped
        // corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(LightCard)
                .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            UsernameLabel()

            // Each keystroke stores the text and empties the status, which also hides the trailing
            // status until the next check.
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it; usernameStatus.value = "" },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新用户名") },
                trailingIcon = {
                    // Shows the result of the last availability check, if any
                    val status = usernameStatus.value
                    if (status.isNotEmpty()) {
                        Text(text = status, fontSize = 12.sp)
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = LightSurface,
                    unfocusedContainerColor = LightSurface,
                    cursorColor = LightAccent,
                    focusedBorderColor = LightAccent,
                    unfocusedBorderColor = LightBorder,
                    focusedLabelColor = LightAccent
                )
            )

            // A clickable box serves as the button. Clip comes before background and clickable, so
            // the fill and the touch ripple both take the 10.dp corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(LightAccent.copy(0.1f))
                    .clickable {
                        // Blank input, whether empty or only spaces such as "   ", starts no check
                        // and leaves the status unchanged.
                        if (username.value.isBlank()) return@clickable
                        // The check runs in a coroutine on the injected scope, so the click
                        // returns at once. Nothing prevents repeated taps from each launching a
                        // new check.
                        scope.launch { checkUsername(usernameStatus, username) }
                    },
                contentAlignment = Alignment.Center
            ) {
                CheckLabel()
            }
        }
    }

    /**
     * The ColumnScope receiver means this caption can only be called inside a Column, here the
     * card's.
     */
    @Composable
    private fun ColumnScope.UsernameLabel() {
        Text(
            text = "用户名",
            color = LightTextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Default
        )
    }

    /**
     * The BoxScope receiver ties this label to the check box, which centres it.
     */
    @Composable
    private fun BoxScope.CheckLabel() {
        Text(
            text = "检查用户名是否可用",
            color = LightAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Default
        )
    }
}
