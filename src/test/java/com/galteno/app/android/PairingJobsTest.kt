package com.galteno.app.android

import org.junit.Test

/** Start and pairing jobs, through the real screens against the pairing server stand-in. */
class PairingJobsTest : AppHarness() {
    @Test fun startScreen() {
        waitForText(words(Res.string.start_title))
        waitFor("start-scan")
        waitFor("start-manual")
    }

    @Test fun pairByTypedLinkWithoutMailCheck() {
        pairWithoutMail()
        continueHome()
    }
}
