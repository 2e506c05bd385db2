/*
 * Shows the sign-in step screen that matches the view model's current authStep inside a column,
 * and passes that same view model on to the chosen step composable.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.velbevan.app.AppViewModel
import ru.velbevan.app.AuthStep

class AuthStepContent(private val vm: AppViewModel) {

    @Composable
    fun ColumnScope.Content() {
        when (vm.authStep) {
            AuthStep.Phone    -> PhoneStep(vm)
            AuthStep.Email    -> EmailStep(vm)
            AuthStep.Code     -> CodeStep(vm)
            AuthStep.Password -> PasswordStep(vm)
        }
    }
}
