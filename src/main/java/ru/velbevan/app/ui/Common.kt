/*
 * Shared Compose building blocks for the app's screens: brand title and logo, icons, user avatars,
 * a bordered form panel, text styles, buttons, a single-line input field, an unread badge and a
 * centred note. The pieces nest within one another: Logo combines Shield and BrandTitle, Avatar
 * draws its bookmark through Ico, and Panel is a column container into which callers place Title,
 * Hint, Field, ErrorText and the buttons. Avatar alone reaches outside the UI, loading a remote
 * image from the server origin taken from the current context.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.velbevan.app.R
import ru.velbevan.app.User
import androidx.compose.ui.platform.LocalContext
import ru.velbevan.app.serverOrigin

/**
 * Avatar checks a user id against this value and, on a match, draws a bookmark on a fixed blue
 * gradient instead of initials or a photo.
 */
const val SAVED_FACE_ID = -7

@Composable
fun BrandTitle(size: Int = 19) {
    // The word is built as two spans so that only the second half takes the accent colour; both
    // halves share the size, which defaults to 19 sp, and the weight.
    Text(buildAnnotatedString {
        append("СВОЙ")
        withStyle(SpanStyle(color = C.brandAccent)) { append("ГРАМ") }
    }, color = C.text, fontSize = size.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
fun Shield(size: Dp) {
    // The corner radius scales with the size, so a 48 dp logo gets about 10.6 dp corners and keeps
    // the same look at any size.
    Image(
        painter = painterResource(R.drawable.app_logo),
        contentDescription = null,
        modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.22f)),
    )
}

@Composable
fun Logo() {
    // Logo is Shield and BrandTitle at fixed sizes, 48 dp and 26 sp, with a 12 dp gap between
    // them.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Shield(48.dp)
        Spacer(Modifier.width(12.dp))
        BrandTitle(26)
    }
}

@Composable
fun Ico(resId: Int, tint: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    // The size is appended after the caller's modifier, so it overrides any size the caller set;
    // no content description is given.
    Icon(painter = painterResource(resId), contentDescription = null,
        modifier = modifier.size(size), tint = tint)
}

@Composable
fun Avatar(user: User?, size: Dp = 48.dp, showOnline: Boolean = true) {
    // A null user gives a null id and never matches, so it falls through to the initials path.
    if (user?.id == SAVED_FACE_ID) {
        Box(
            Modifier.size(size).clip(CircleShape)
                .background(Brush.linearGradient(listOf(Color(0xFF56B3FF), Color(0xFF2A6FE0)))),
            contentAlignment = Alignment.Center,
        ) { Ico(R.drawable.ic_bookmark, Color.White, size * 0.48f) }
        // The early return skips the initials, photo and online dot for this id.
        return
    }
    // floorMod keeps the index non-negative for negative ids: with eight gradient pairs, id -3
    // picks index 5, where % would give -3. A null user uses id 0.
    val (topColor, bottomColor) = avatarGradients[Math.floorMod(user?.id ?: 0, avatarGradients.size)]
    Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.fillMaxSize().clip(CircleShape)
                .background(Brush.verticalGradient(listOf(topColor, bottomColor))),
            contentAlignment = Alignment.Center,
        ) {
            // Initials are drawn first and the remote image is stacked over them in the same Box,
            // so the image covers them once it is painted.
            Text(Fmt.initials(user?.name), color = Color.White,
                fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.SemiBold)
            user?.avatar?.let {
                // The avatar value is appended straight to the server origin, so it must be a path
                // that starts with a slash.
                AsyncImage(model = serverOrigin(LocalContext.current) + it, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        // The dot sits in the outer, unclipped Box, so it can overlap the circle's edge at the
        // bottom-right.
        if (showOnline && user?.online == true) {
            // The background, 2 dp padding and second clip draw a ring of the page colour around
            // the coloured dot. At 48 dp the dot is 14.4 dp across, with a 10.4 dp inner fill.
            Box(
                Modifier.size(size * 0.3f).align(Alignment.BottomEnd)
                    .clip(CircleShape).background(C.bg).padding(2.dp)
                    .clip(CircleShape).background(C.online),
            )
        }
    }
}

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // widthIn comes before fillMaxWidth, so the panel fills the available width but never exceeds
    // 440 dp. Padding comes last, so the content stays inside the rounded border.
    Column(
        Modifier
            .widthIn(max = 440.dp).fillMaxWidth()
            .clip(RoundedCornerShape(20.dp)).background(C.panel)
            .border(1.dp, C.border, RoundedCornerShape(20.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun Title(text: String) =
    Text(text, color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)

@Composable
fun Hint(text: String) = Text(text, color = C.muted, fontSize = 14.sp)

@Composable
fun ErrorText(text: String?) {
    // Null or blank text draws nothing, so no space is reserved while there is no error.
    if (!text.isNullOrBlank()) {
        Text(text, color = C.danger, fontSize = 14.sp)
    }
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabled buttons keep their layout but are drawn at half opacity and ignore taps. The clip
    // precedes clickable, so the ripple stays within the rounded corners.
    Box(
        Modifier
            .alpha(if (enabled) 1f else 0.5f)
            .fillMaxWidth().height(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(accentGradient)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun LinkButton(text: String, enabled: Boolean = true, color: Color = C.accent,
               onClick: () -> Unit) {
    // When disabled, the muted colour replaces whatever colour the caller passed. The padding
    // follows clickable, so it enlarges the tap area.
    Text(text, color = if (enabled) color else C.muted, fontSize = 14.sp,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp))
}

@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    big: Boolean = false,
    prefix: String? = null,
    onDone: (() -> Unit)? = null,
    isPassword: Boolean = false,
    enabled: Boolean = true,
    isError: Boolean = false,
) {
    // A big field uses 24 sp text with 8 sp letter spacing, centred, and the placeholder gets the
    // same size and alignment so both line up. Without onDone, the keyboard shows Next, and
    // pressing Done invokes nothing.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        isError = isError,
        textStyle = androidx.compose.ui.text.TextStyle(
            color = C.text,
            fontSize = if (big) 24.sp else 16.sp,
            letterSpacing = if (big) 8.sp else 0.sp,
            textAlign = if (big) TextAlign.Center else TextAlign.Start,
        ),
        placeholder = {
            Text(placeholder, color = C.placeholder,
                fontSize = if (big) 24.sp else 16.sp,
                textAlign = if (big) TextAlign.Center else TextAlign.Start,
                modifier = Modifier.fillMaxWidth())
        },
        prefix = prefix?.let {
            { Text(it, color = C.muted) }
        },
        visualTransformation = if (isPassword) PasswordVisualTransformation()
        else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            capitalization = capitalization,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = C.text,
            unfocusedTextColor = C.text,
            focusedContainerColor = C.bg,
            unfocusedContainerColor = C.bg,
            cursorColor = C.accent,
            focusedBorderColor = C.accent,
            unfocusedBorderColor = C.searchBorder,
        ),
    )
}

@Composable
fun UnreadBadge(count: Int) {
    // The minimum width equals the height with an 11 dp radius, so one digit forms a circle and
    // longer text stretches into a pill.
    Box(
        Modifier.height(22.dp).widthIn(min = 22.dp)
            .clip(RoundedCornerShape(11.dp)).background(C.badge)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 show "99+": 150 becomes "99+" while 99 stays "99". Zero and negative
        // counts are shown as they are.
        Text(if (count > 99) "99+" else count.toString(), color = Color.White,
            fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun CenterNote(text: String) {
    // The note spans the full width with 32 dp of padding, and multi-line text is centred line by
    // line.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = C.muted, fontSize = 14.sp,
            textAlign = TextAlign.Center)
    }
}
