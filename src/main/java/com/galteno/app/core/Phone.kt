package com.galteno.app.core

// Signs only while the prompt is in front; otherwise the signing is
// declined.
suspend fun ApprovalKey.signShown(message: ByteArray, prompt: Prompt): ByteArray {
    // Checked before signing, so a prompt out of view never reaches the key.
    if (!prompt.inFront()) throw SigningDeclined()
    return this.sign(message, prompt)
}
