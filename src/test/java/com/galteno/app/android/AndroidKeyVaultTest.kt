/*
 * Each test starts by setting up the host key store, then builds vaults for two server ids, a and
 * b, and reads the store back through AndroidKeystore: the alias set, and whether each key needs
 * user authentication. The keys are made through the vault, removed through sweep or delete, and
 * checked again through load, peek and peekAbsent.
 */
package com.galteno.app.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galteno.app.core.Prompt
import com.galteno.app.core.SigningDeclined
import com.galteno.stubs.host.HostKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The per-server vault over the key store stand-in: its aliases, its key kinds, and what sweep and delete keep. */
@RunWith(AndroidJUnit4::class)
class AndroidKeyVaultTest {
    private val a = "0123456789abcdef"
    private val b = "fedcba9876543210"
    /**
     * Each vault gets a new BiometricHost and the same constant-false function; only the id
     * changes, and with it the aliases the vault uses.
     */
    private fun vault(id: String) = AndroidKeyVault(BiometricHost(), { false }, id)

    /**
     * Runs before each test, so the store is in place before any vault touches it.
     */
    @Before fun device() = HostKeyStore.install()

    @Test fun aliasesAndKindsAsSweepReadsThem() = runBlocking {
        val mine = vault(a)
        mine.make()
        mine.makePeek()
        // Server b never gets makePeek, so only device and approval aliases appear for it: five
        // aliases in all.
        vault(b).make()
        assertEquals(
            setOf("a2m.p.$a.device", "a2m.p.$a.approval", "a2m.p.$a.peek", "a2m.p.$b.device", "a2m.p.$b.approval"),
            AndroidKeystore.aliases().toSet(),
        )
        // Only the approval key asks for a biometric, on every use; the probe finds it under the same alias.
        assertTrue(AndroidKeystore.report(AndroidKeyVault.approvalAlias(a)).everyUse)
        // The device and peek keys sign without user authentication.
        assertFalse(AndroidKeystore.report("a2m.p.$a.device").userAuthenticationRequired)
        assertFalse(AndroidKeystore.report("a2m.p.$a.peek").userAuthenticationRequired)
        assertEquals(ApprovalKeyState.USABLE, AndroidApprovalKeyProbe.state(a))

        // Keeping only b removes every alias of a, its peek key included.
        AndroidKeyVaults(BiometricHost()) { false }.sweep(setOf(b))
        assertEquals(setOf("a2m.p.$b.device", "a2m.p.$b.approval"), AndroidKeystore.aliases().toSet())
        assertTrue(mine.load() is VaultKeys.Absent && mine.peek() == null)
        assertTrue(vault(b).load() is VaultKeys.Found)
    }

    @Test fun deleteKeepsThePeekKeyAndSigningNeedsAnActivity() = runBlocking {
        val mine = vault(a)
        val keys = mine.make()
        mine.makePeek()
        // The approval key throws SigningDeclined here instead of returning a signature.
        assertThrows(SigningDeclined::class.java) {
            runBlocking { keys.approval.sign(byteArrayOf(1), Prompt("title", "subtitle", "server")) }
        }
        // Delete removes the device and approval keys, but peekAbsent stays false until deletePeek
        // is called.
        mine.delete()
        assertTrue(mine.load() is VaultKeys.Absent)
        assertFalse(mine.peekAbsent())
        mine.deletePeek()
        assertTrue(mine.peekAbsent())
    }
}
