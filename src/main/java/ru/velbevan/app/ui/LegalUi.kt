/*
 * Renders a consent gate with two checkboxes, one for the user agreement and one for personal-data
 * processing, each with a link that opens its legal page through openLink. A continue button calls
 * vm.acceptConsent only once both boxes are ticked and no send is in progress. The title and
 * subtitle switch to an "updated rules" wording when the current user already has a recorded
 * consent version. The tick state is local and saveable, while the sending flag and the logout
 * action come from the view model.
 */
package ru.velbevan.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.R

@Composable
fun ConsentScreen(vm: AppViewModel) {
    val ctx = LocalContext.current
    // A non-null consentVersion on vm.me means consent was recorded before, so the screen reads as
    // a re-confirmation; a null me or a null version gives the first-time wording.
    val hasRecordedConsent = vm.me?.consentVersion != null
    // rememberSaveable keeps the ticks across rotation and process recreation, but they start
    // unticked whenever the screen first enters composition, so the user must tick both boxes
    // again.
    var terms by rememberSaveable { mutableStateOf(false) }
    var pd by rememberSaveable { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(C.bg)) {
        // Decorative 300 dp gradient at the top, fading from the accent colour to transparent; the
        // alpha is higher in dark mode (0.25 instead of 0.14) so it stays visible.
        Box(Modifier.fillMaxWidth().height(300.dp).background(Brush.verticalGradient(listOf(C.accent.copy(alpha = if (C.isDark) 0.25f else 0.14f), Color.Transparent))))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(48.dp))
            Image(painterResource(R.drawable.ic_shield), null, Modifier.size(84.dp).shadow(24.dp, CircleShape, ambientColor = C.accent, spotColor = C.accent))
            Spacer(Modifier.height(20.dp))
            Text(if (hasRecordedConsent) "Мы обновили правила" else "Добро пожаловать в СВОЙГРАМ", color = C.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(
                if (hasRecordedConsent) "Пожалуйста, ознакомьтесь с новой редакцией документов и подтвердите согласие."
                else "Перед началом работы ознакомьтесь с документами и подтвердите согласие.",
                color = C.muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(26.dp))
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.card)) {
                ConsentLine(terms, { terms = it }, "Я принимаю ", "Пользовательское соглашение", "") { openLegalPage(ctx, "terms") }
                // Hairline divider indented 58 dp, which is 16 padding plus the 26 dp box plus the
                // 16 dp spacer, so it starts under the text column rather than under the checkbox.
                Box(Modifier.fillMaxWidth().padding(start = 58.dp).height(0.5.dp).background(C.hair))
                ConsentLine(pd, { pd = it }, "Я даю ", "согласие на обработку персональных данных", "") { openLegalPage(ctx, "consent") }
            }
            Spacer(Modifier.height(10.dp))
            Text("Политика обработки персональных данных", color = C.accentText, fontSize = 14.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { openLegalPage(ctx, "privacy") }.padding(8.dp))
            Text("Пользоваться СВОЙГРАМ можно с 14 лет. Согласие можно отозвать, удалив аккаунт в настройках.", color = C.muted, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(24.dp))
            // For example, terms=true, pd=true and consentSending=true give false, which blocks a
            // second acceptConsent call while one is in flight and also drops the shadow and
            // gradient.
            val enabled = terms && pd && !vm.consentSending
            Box(
                Modifier.fillMaxWidth().height(54.dp).then(if (enabled) Modifier.shadow(14.dp, RoundedCornerShape(16.dp), ambientColor = C.accent, spotColor = C.accent) else Modifier)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (enabled) accentGradient else SolidColor(C.accent.copy(alpha = 0.3f)))
                    .clickable(enabled = enabled) { vm.acceptConsent() },
                contentAlignment = Alignment.Center
            ) { Text(if (vm.consentSending) "Сохраняем…" else "Продолжить", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
            // Logout stays clickable whatever the tick state, so the user can leave this screen
            // without consenting.
            Text("Выйти из аккаунта", color = C.muted, fontSize = 15.sp, modifier = Modifier.padding(vertical = 18.dp).clip(RoundedCornerShape(8.dp)).clickable { vm.logout() }.padding(8.dp))
        }
    }
}

/**
 * The whole row toggles by passing the negated current value to onToggle, so the caller owns the
 * state. The link text has its own clickable, so a tap inside its bounds runs onLink instead of
 * toggling. lead is trimmed because callers pass it with a trailing space, and tail is appended
 * straight after the link text.
 */
@Composable
private fun ConsentLine(on: Boolean, onToggle: (Boolean) -> Unit, lead: String, link: String, tail: String, onLink: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onToggle(!on) }.padding(horizontal = 16.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(if (on) C.accent else Color.Transparent).border(2.dp, if (on) C.accent else C.muted, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
            if (on) Ico(R.drawable.ic_check, Color.White, 18.dp)
        }
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(lead.trim(), color = C.text, fontSize = 15.sp)
            Text(link + tail, color = C.accentText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(onClick = onLink))
        }
    }
}

/**
 * Builds the page address by appending the given path segment ("terms", "consent" or "privacy") to
 * a fixed legal base and hands the result to openLink.
 */
private fun openLegalPage(context: Context, path: String) {
    openLink(context, "https://app.example/legal/$path")
}
