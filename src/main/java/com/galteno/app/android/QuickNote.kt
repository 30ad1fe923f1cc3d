package com.galteno.app.android

/** Por qué una petición se deja abierta: para decírselo al usuario, sin esconderlo. */
enum class QuickNote {
    /** El flujo no la admite como aprobación rápida. */
    NOT_QUICK,

    /** Lo mostrado no es lo que dice el original. */
    OTHER_WORDS,

    /** Se canceló la confirmación con la app delante. */
    CANCELLED,

    /** La app no estaba delante. */
    NOT_IN_FRONT,

    /** No se pudo completar. */
    NOT_DONE,

    /** El ajuste de aprobación rápida está apagado. */
    SETTING_OFF,

    /** El descarte no se hizo. */
    DECLINE_FAILED,
}
