/*
 * Shows the update offer as an alert dialog built entirely from AppViewModel state: update info, a
 * visibility flag, download progress, the downloaded file and the install-permission flag. Each
 * recomposition picks one action button and one explanation block from that state. The buttons
 * call back into the view model to open the download page, open permission settings, start the
 * download or install the file.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import ru.velbevan.app.AppViewModel

@Composable
fun UpdateDialog(vm: AppViewModel) {
    // Возврат из настроек «Установка неизвестных приложений»: разрешение перечитывается.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshInstallPermission() }
    // The resume effect is registered before these early returns, so the permission is reread on
    // every resume even while the dialog is hidden.
    val info = vm.update ?: return
    if (!vm.updateDialog) return
    val progress = vm.updateProgress
    // Converts bytes to mebibytes with one decimal, formatted in the default locale: 15728640
    // bytes gives " · 15.0 МБ", and a zero size adds nothing.
    val size = if (info.size > 0) " · %.1f МБ".format(info.size / 1048576.0) else ""
    // While progress is not null the dialog cannot be dismissed by back or an outside tap, and the
    // Later button is hidden.
    AlertDialog(
        onDismissRequest = { if (progress == null) vm.updateDialog = false },
        confirmButton = {
            when {
                // Branch order sets priority: a running download hides the button, reinstall
                // outranks the permission request, and an existing downloaded file is installed
                // instead of being fetched again.
                progress != null -> {} // идёт скачивание — кнопка скрыта
                info.needsReinstall -> TextButton(onClick = { vm.openDownloadPage() }) { Text("Скачать") }
                vm.updateNeedsPermission -> TextButton(onClick = { vm.openInstallPermission() }) { Text("Разрешить") }
                vm.updateFile != null -> TextButton(onClick = { vm.installUpdate() }) { Text("Установить") }
                else -> TextButton(onClick = { vm.startUpdate() }) { Text("Обновить") }
            }
        },
        dismissButton = {
            if (progress == null) TextButton(onClick = { vm.updateDialog = false }) { Text("Позже") }
        },
        title = { Text("Доступно обновление") },
        text = {
            Column {
                Text("СВОЙГРАМ ${info.versionName}$size", color = C.text, fontSize = 16.sp)
                Text("Сейчас у вас 0.1.72", color = C.gray, fontSize = 14.sp)
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text("Что нового:", color = C.gray, fontSize = 14.sp)
                    Text(info.notes, color = C.text, fontSize = 15.sp)
                }
                // The reinstall instructions replace both the progress bar and the permission
                // hint, matching the Download button chosen above.
                if (info.needsReinstall) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Эта версия подписана новым ключом безопасности, поэтому один раз её нужно поставить заново:\n" +
                            "1. Нажмите «Скачать» — файл загрузится в браузере.\n" +
                            "2. Удалите старый СВОЙГРАМ (долгое нажатие на значок → Удалить).\n" +
                            "3. Откройте скачанный файл и установите.\n" +
                            "Переписка хранится на сервере и никуда не пропадёт — просто войдите заново.",
                        color = C.text, fontSize = 14.sp,
                    )
                } else when {
                    // Идёт скачивание — показываем полоску
                    progress != null -> {
                        Spacer(Modifier.height(16.dp))
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = C.blue,
                            trackColor = C.field,
                        )
                        Spacer(Modifier.height(6.dp))
                        // Progress is read as a fraction and truncated, so 0.457 shows 45%.
                        Text(
                            "Скачиваем… ${(progress * 100).toInt()}%",
                            color = C.gray, fontSize = 13.sp,
                        )
                    }
                    // Android просит дать разрешение на установку
                    vm.updateNeedsPermission -> {
                        // Shown only with no download running; after the user returns from
                        // settings, the resume effect rereads the flag and this hint disappears
                        // once the permission is granted.
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Android просит разрешить СВОЙГРАМ устанавливать обновления. " +
                                "Нажмите «Разрешить», включите переключатель и вернитесь — установка " +
                                "продолжится сама.",
                            color = C.text, fontSize = 14.sp,
                        )
                    }
                }
            }
        },
        containerColor = C.panel,
    )
}
