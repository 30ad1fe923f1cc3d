package com.galteno.app.android

import com.galteno.app.core.PairingFailure
import com.galteno.app.core.PairingFlow
import com.galteno.app.core.Prompt

// Offers the chosen host name to the pairing flow and shows what it answers:
// the next step, the host screen again, or the end of the pairing.
internal suspend fun AppController.pairOffer(adding: AppController.Adding, host: Screen.ConfirmHost, prompt: Prompt) {
    // The offer suspends, so another pairing may be on screen by the time it answers.
    val st = adding.flow.offer(host.name, prompt)
    when (st) {
        is PairingFlow.State.Underway -> {
            // Only the pairing still on screen may go on.
            if (this.adding !== adding) return
            refreshSettings()
            if (showState(adding, st)) drive(adding)
        }
        is PairingFlow.State.Scanned -> showPairing(adding, host.copy(busy = false))
        is PairingFlow.State.Start -> return
        is PairingFlow.State.Failed -> if (st.why == PairingFailure.BAD_NAME) {
            // A bad name returns to the host screen, marked, so another can be tried.
            showPairing(adding, host.copy(nameRefused = true, busy = false))
        } else {
            pairingEnded(adding, st.why, heldUntil = st.heldUntil)
        }
        else -> showPairing(adding, host.copy(busy = false))
    }
}
