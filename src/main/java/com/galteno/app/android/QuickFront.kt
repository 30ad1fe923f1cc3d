package com.galteno.app.android

import android.app.KeyguardManager

/**
 * Lo que Android dice del bloqueo de la pantalla.
 */
object QuickFront {
    /**
     * ¿Está bloqueado el terminal?
     *
     * Sin `KeyguardManager` (`null`) no se puede afirmar nada, y se da por
     * bloqueado.
     */
    fun locked(km: KeyguardManager?): Boolean =
        km == null || km.isKeyguardLocked || km.isDeviceLocked
}
