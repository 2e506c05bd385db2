/*
 * Shows a top banner for an incoming message and wraps screens in a short enter animation. The
 * banner is driven by the shared vm.banner value: a timer, an upward swipe or a tap hides it by
 * setting that value to null, and a tap also opens the banner's chat. ScreenEnter keeps animation
 * progress for each key and plays no animation on its first composition.
 */
package ru.velbevan.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.velbevan.app.AppSettings
import ru.velbevan.app.AppViewModel

/** Баннер «сверху» о новом сообщении, когда пользователь в приложении на другом чате/списке.
 *  Анимация: slideInVertically сверху + fade.
 *  Тап — переход к чату. Свайп вверх — закрыть. Авто-скрытие после 4 с.
 */
@Composable
fun InAppBannerHost(vm: AppViewModel, modifier: Modifier = Modifier) {
    val b = vm.banner
    // Keeps the last non-null banner so its content can still be drawn while the exit animation
    // runs after vm.banner becomes null.
    var shown by remember { mutableStateOf(b) }
    if (b != null) shown = b

    // Keyed by the banner, so a new banner cancels the running timer and starts a fresh 4000 ms
    // wait. The check below clears only the banner this timer started for.
    LaunchedEffect(b) {
        if (b == null) return@LaunchedEffect
        delay(4000)
        if (vm.banner == b) vm.banner = null
    }
    // The banner stays hidden while its chat is the active one, but the timer still clears it from
    // vm.
    val visible = b != null && vm.activeChatId != b.chatId
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
    ) {
        val cur = shown ?: return@AnimatedVisibility
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .shadow(12.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(C.card)
                .border(0.5.dp, C.hair, RoundedCornerShape(18.dp))
                .pointerInput(cur.at) {
                    // dy is the change for each drag event, so one upward step larger than 8 px
                    // dismisses the banner: dy = -10 closes it, while dy = -5 does not.
                    detectVerticalDragGestures { _, dy ->
                        if (dy < -8f) vm.banner = null
                    }
                }
                .clickable {
                    // The banner is cleared before navigating, so it starts hiding together with
                    // the switch to the chat.
                    vm.banner = null
                    vm.openFromNotification(cur.chatId)
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Avatar(cur.face, 40.dp, false)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    cur.title,
                    color = C.text, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    cur.text,
                    color = C.muted, fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun ScreenEnter(key: Any?, content: @Composable () -> Unit) {
    var enterLive by remember { mutableStateOf(true) }
    // Progress starts at 1, meaning no animation, on the first composition of this wrapper or when
    // smooth transitions are off. For each later key it starts at 0 and animates up to 1 over 230
    // ms.
    val p = remember(key) { Animatable(if (enterLive || !AppSettings.smoothTransitions) 1f else 0f) }
    LaunchedEffect(key) { enterLive = false; if (p.value < 1f) p.animateTo(1f, tween(230, easing = FastOutSlowInEasing)) }
    Box(
        Modifier.fillMaxSize().graphicsLayer {
            val v = p.value
            // лёгкий slide справа + fade
            alpha = 0.3f + 0.7f * v
            // At v = 0 on a 1000 px wide screen, alpha is 0.3 and the content is shifted 120 px to
            // the right. At v = 1, alpha is 1 and the shift is 0.
            translationX = (1f - v) * size.width * 0.12f
        },
        content = { content() }
    )
}
