/*
 * Compose screens for sign-in and profile editing, all driven by one AppViewModel. AuthScreen
 * picks a step composable from vm.authStep. Each step keeps its own input in rememberSaveable
 * state and passes it to a view-model call (submitPhone, submitEmail, verify, submitPassword),
 * then reads busy and error back to enable buttons and show messages. ProfileScreen and
 * AvatarEditor edit name, tag and avatar through saveProfile, uploadAvatar and deleteAvatar. Every
 * screen here is wrapped in CenteredPage.
 */
package ru.velbevan.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.AuthStep

/**
 * Wraps content in a column centered inside a full-size Box; because the column scrolls
 * vertically, content taller than the screen can still be reached.
 */
@Composable
private fun CenteredPage(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            content()
        }
    }
}

/**
 * Shows a spinner and a fixed caption, with no state and no input.
 */
@Composable
fun LoadingScreen() = CenteredPage {
    CircularProgressIndicator(color = C.accent, strokeWidth = 3.dp, modifier = Modifier.size(40.dp))
    Spacer(Modifier.height(16.dp))
    Text("Подключаемся к «Своей Игре»…", color = C.muted, fontSize = 16.sp, textAlign = TextAlign.Center)
}

/**
 * Email, Code and Password get their own step; any other authStep value falls back to PhoneStep,
 * so an unknown step still shows phone entry.
 */
@Composable
fun AuthScreen(vm: AppViewModel) = CenteredPage {
    Logo()
    Spacer(Modifier.height(24.dp))
    Panel {
        when (vm.authStep) {
            AuthStep.Email -> EmailStep(vm)
            AuthStep.Code -> CodeStep(vm)
            AuthStep.Password -> PasswordStep(vm)
            else -> PhoneStep(vm)
        }
    }
    // One switch link is drawn per saved account. The click lambda is remembered per (vm, account)
    // pair, so it stays the same object across recompositions.
    for (other in vm.accounts) {
        // A blank name falls back to the phone, and a null phone falls back to a fixed label.
        val label = other.name.ifBlank { other.phone ?: "без имени" }
        Text(
            "← Вернуться в аккаунт «$label»",
            color = C.accentText,
            fontSize = 15.sp,
            modifier = Modifier
                .padding(top = 14.dp)
                .clickable(onClick = remember(vm, other) { { vm.switchAccount(other) } })
                .padding(8.dp),
        )
    }
}

@Composable
internal fun PhoneStep(model: AppViewModel) {
    // initial and detected are remembered without keys, so they are computed once; later changes
    // to model.authPhone do not reset the fields.
    val initial = remember { model.authPhone.filter(Char::isDigit) }
    val detected = remember { countryFromDigits(initial) }
    var iso by rememberSaveable { mutableStateOf(detected?.iso ?: "ru") }
    // When a country is detected, its dial digits are cut from the front. For example, digits
    // "79123456789" with dial "7" leave "9123456789". Otherwise the field starts empty and the
    // country defaults to "ru".
    var number by rememberSaveable { mutableStateOf(if (detected != null) initial.drop(detected.dial.length) else "") }
    // Plain remember rather than rememberSaveable, so an open picker closes if the screen is
    // recreated.
    var picking by remember { mutableStateOf(false) }
    val country = countryByIso(iso)

    Title("Вход")
    Hint("Введите номер телефона — код для входа придёт на вашу почту")
    Row(verticalAlignment = Alignment.CenterVertically) {
        CountryChip(country) { picking = true }
        Spacer(Modifier.width(8.dp))
        Field(
            value = number,
            onValueChange = { raw ->
                val allowed = raw.filter { it.isDigit() || it in "+ ()-" }.take(20)
                // Номер вставлен с «+» — определяем страну по коду и убираем его из поля.
                var local = allowed
                if (allowed.startsWith("+")) {
                    // The lookup uses digits only, so separators do not affect detection. On a
                    // match the field keeps bare digits; with no match, local still holds the text
                    // with its "+".
                    val dg = allowed.filter(Char::isDigit)
                    countryFromDigits(dg)?.let {
                        iso = it.iso
                        local = dg.drop(it.dial.length)
                    }
                }
                // Код +7 общий для РФ и Казахстана: по первой цифре сам
                // переключаем флаг (6/7 — Казахстан, 3/4/9 — РФ).
                if (countryByIso(iso).dial == "7") {
                    when (local.firstOrNull { it.isDigit() }) {
                        '6', '7' -> iso = "kz"
                        '3', '4', '9' -> iso = "ru"
                        else -> Unit
                    }
                }
                number = local.trimStart()
            },
            placeholder = phonePlaceholder(country),
            keyboardType = KeyboardType.Phone,
            onDone = { submitPhone(country, model, number) },
            modifier = Modifier.weight(1f),
        )
    }
    PrimaryButton("Продолжить", enabled = !model.busy, onClick = { submitPhone(country, model, number) })
    ErrorText(model.error)

    // Picking a country changes only iso; the typed number is kept as it is.
    if (picking) {
        CountryPickerDialog(
            current = country,
            onPick = { iso = it.iso; picking = false },
            onDismiss = { picking = false },
        )
    }
}

/**
 * The number is checked locally first. An invalid number only shows an error, and the view model
 * receives the full number from fullPhone only when the check passes.
 */
private fun submitPhone(country: Country, model: AppViewModel, number: String) {
    if (!phoneLooksValid(country, number)) model.showError("Проверьте номер телефона")
    else model.submitPhone(fullPhone(country, number))
}

@Composable
internal fun EmailStep(model: AppViewModel) {
    // trim() on each change strips leading and trailing spaces. There is no local format check;
    // the email goes to submitEmail as typed.
    var email by rememberSaveable { mutableStateOf("") }
    Title("Новый аккаунт")
    Hint(
        "Номер ${model.authPhone} ещё не зарегистрирован. Укажите почту — на неё будут " +
            "приходить коды для входа.",
    )
    Field(
        value = email,
        onValueChange = { email = it.trim() },
        placeholder = "you@example.com",
        keyboardType = KeyboardType.Email,
        onDone = { model.submitEmail(email) },
    )
    PrimaryButton("Получить код", enabled = !model.busy, onClick = { model.submitEmail(email) })
    LinkButton("← Другой номер") { model.changePhone() }
    ErrorText(model.error)
}

@Composable
internal fun CodeStep(model: AppViewModel) {
    var code by rememberSaveable { mutableStateOf("") }
    // Keyed on the error value, so the field is cleared each time a new non-null error appears.
    // Repeating the same error does not clear it again.
    LaunchedEffect(model.error) { if (model.error != null) code = "" }
    // codeLength sets the digit cap, the placeholder width and the point where the code is sent
    // automatically.
    val length = model.codeLength

    // "call" and "sms" get their own text; any other channel value, including null, is treated as
    // email.
    if (model.codeChannel == "call") {
        Title("Код из звонка")
        Hint(
            "Сейчас позвонят на ${model.phoneMasked ?: "ваш номер"}. Отвечать не нужно — " +
                "введите последние $length цифры номера, с которого звонят.",
        )
    } else if (model.codeChannel == "sms") {
        Title("Код из SMS")
        Hint("Отправили SMS на ${model.phoneMasked ?: "ваш номер"}.")
    } else {
        Title("Код из письма")
        Hint(
            "Отправили на ${model.emailMasked ?: "вашу почту"}. Вводите код из самого " +
                "последнего письма — после повторной отправки старые коды не действуют.",
        )
    }
    Field(
        value = code,
        onValueChange = {
            code = it.filter(Char::isDigit).take(length)
            if (code.length == length) model.verify(code)
        },
        placeholder = "0".repeat(length),
        keyboardType = KeyboardType.NumberPassword,
        isError = model.error != null,
        onDone = { model.verify(code) },
    )
    // The button needs a code of full length, unlike the keyboard action, which sends whatever has
    // been typed.
    PrimaryButton("Войти", enabled = !model.busy && code.length == length) { model.verify(code) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The countdown label shows while resendIn is positive; resending is enabled only when it
        // is exactly 0 and nothing is busy.
        val label = if (model.resendIn > 0) "Ещё раз через ${model.resendIn} с" else "Отправить ещё раз"
        LinkButton(label, enabled = model.resendIn == 0 && !model.busy, onClick = model::resendCode)
        LinkButton("Другой номер") { model.changePhone() }
    }
    ErrorText(model.error)
}

@Composable
internal fun PasswordStep(model: AppViewModel) {
    var password by rememberSaveable { mutableStateOf("") }
    // passwordStep may be null; then the hint is empty and the reset section falls through to the
    // "forgot" branch.
    val pw = model.passwordStep
    // Same rule as the code step: a new error clears the typed password.
    LaunchedEffect(model.error) { if (model.error != null) password = "" }

    Title("Облачный пароль")
    // The hint line is appended only when it is non-blank, on its own line.
    val hint = pw?.hint?.takeIf { it.isNotBlank() }?.let { "\nПодсказка: $it" }.orEmpty()
    Hint("Для этого аккаунта включена двухэтапная проверка. Введите облачный пароль.$hint")
    Field(
        value = password,
        onValueChange = { password = it.take(128) },
        placeholder = "Пароль",
        keyboardType = KeyboardType.Password,
        onDone = { model.submitPassword(password) },
        isPassword = true,
    )
    PrimaryButton("Войти", enabled = !model.busy && password.isNotEmpty()) { model.submitPassword(password) }
    val resetAt = pw?.resetAt?.let(Fmt::parse)
    // The order matters. resetReady wins even if resetAt is set; a parsable resetAt only shows a
    // message with no action; otherwise the user can request a reset.
    when {
        pw?.resetReady == true ->
            LinkButton("Срок прошёл — войти и снять пароль") { model.forgotPassword() }
        resetAt != null ->
            Hint("Сброс пароля запрошен. Войти без пароля можно будет ${Fmt.dayLabel(resetAt)}.")
        else -> {
            LinkButton("Забыли пароль?") { model.forgotPassword() }
            Hint("Сброс без пароля возможен через 7 дней — так злоумышленник с доступом к почте не войдёт сразу.")
        }
    }
    LinkButton("Другой номер") { model.changePhone() }
    ErrorText(model.error)
}

@Composable
fun ProfileScreen(vm: AppViewModel, first: Boolean) {
    // The initial values come from vm.me only on first composition, so if me arrives later the
    // fields keep what they already hold.
    var name by rememberSaveable { mutableStateOf(vm.me?.name.orEmpty()) }
    var username by rememberSaveable { mutableStateOf(vm.me?.username.orEmpty()) }

    CenteredPage {
        if (first) {
            Logo()
            Spacer(Modifier.height(24.dp))
        }
        Panel {
            Title(if (first) "Как вас зовут?" else "Профиль")
            Hint(
                if (first) "Имя увидят игроки и зрители. Его можно изменить позже."
                else "Аватарка, имя и тег — ими вас видят игроки и зрители.",
            )

            AvatarEditor(vm)
            Spacer(Modifier.height(16.dp))

            FieldLabel("Имя")
            Field(
                value = name,
                onValueChange = { name = it.take(40) },
                placeholder = "Ваше имя",
            )
            Spacer(Modifier.height(12.dp))
            FieldLabel("Тег")
            Field(
                value = username,
                onValueChange = { raw ->
                    username = raw.filter { it.isLetterOrDigit() || it == '_' }.take(32)
                },
                placeholder = "username",
                enabled = vm.me?.usernameChangeAvailable != false,
            )
            Hint(
                when {
                    vm.me != null && vm.me?.usernameChangeAvailable == false ->
                        "Тег можно менять раз в 30 дней — следующая смена " +
                            vm.me?.usernameChangeAt?.let(Fmt::parse)?.let(Fmt::dayLabel).orEmpty() + "."
                    username.isBlank() && !first ->
                        "Можно оставить без тега — войти на устройство можно будет только по номеру."
                    username.isNotBlank() && username.length < 5 ->
                        "Тег должен быть не короче 5 символов."
                    else ->
                        "От 5 до 32 символов: латиница, цифры и «_». По тегу можно войти на устройство."
                },
            )
            Spacer(Modifier.height(16.dp))
            // Only an avatar upload blocks saving. Name and tag are passed as they are, with no
            // length check here.
            PrimaryButton(
                text = if (first) "Продолжить" else "Сохранить",
                enabled = !vm.avatarBusy,
                onClick = { vm.saveProfile(name, username) },
            )
            ErrorText(vm.error)
        }
    }
}

@Composable
internal fun FieldLabel(text: String) {
    Text(text, color = C.muted, fontSize = 13.sp)
}

@Composable
internal fun AvatarEditor(model: AppViewModel) {
    // A null uri, returned when the picker is closed without a choice, uploads nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) model.uploadAvatar(uri)
    }
    // The launch lambda is remembered per launcher, and the avatar tap and the link share it.
    val pick = remember(picker) {
        { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.clickable(onClick = pick), contentAlignment = Alignment.Center) {
            Avatar(model.me, 84.dp, false)
            // While an upload runs, a spinner is drawn over the avatar.
            if (model.avatarBusy) {
                CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.Top) {
            LinkButton(
                if (model.me?.avatar == null) "Выбрать фото" else "Изменить фото",
                enabled = !model.avatarBusy,
                onClick = pick,
            )
            // The delete link exists only when the profile already has an avatar.
            if (model.me?.avatar != null) {
                LinkButton("Удалить фото", color = C.danger) { model.deleteAvatar() }
            }
        }
    }
}
