/*
 * Yields the CreationExtras used to build a ViewModel. It calls the optional producer first, and
 * uses the activity's default extras when there is no producer or the producer returns null.
 */
package ru.velbevan.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

// Supplies the producer's extras, falling back to the activity's default ones.
class ViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        val produced = extrasProducer
        return if (produced != null) {
            // The result is typed nullable so that a null returned at runtime falls back to the
            // defaults.
            val creationExtras: CreationExtras? = produced.invoke()
            if (creationExtras != null) {
                creationExtras
            } else {
                activity.defaultViewModelCreationExtras
            }
        } else {
            activity.defaultViewModelCreationExtras
        }
    }
}
