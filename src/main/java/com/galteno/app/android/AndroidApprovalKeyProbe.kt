/*
 * Reports whether a server's approval key can still be used. It looks up the key's alias and then
 * tries to initialize an ECDSA signer with the private key.
 */
package com.galteno.app.android

import android.security.keystore.KeyPermanentlyInvalidatedException

import java.security.Signature

/**
 * 审批密钥探针：用私钥 initSign 试一次——永久失效报 INVALIDATED，不存在报 MISSING，其它异常报 UNKNOWN。
 */
object AndroidApprovalKeyProbe : ApprovalKeyProbe {
    override fun state(serverId: String): ApprovalKeyState = try {
        val alias = AndroidKeyVault.approvalAlias(serverId)
        when {
            // Any failure before this point, including the alias lookup, falls to UNKNOWN.
            !AndroidKeystore.contains(alias) -> ApprovalKeyState.MISSING
            else -> {
                // Only initialization is tried; no data is signed.
                Signature.getInstance("SHA256withECDSA").initSign(AndroidKeystore.privateKey(alias))
                ApprovalKeyState.USABLE
            }
        }
    } catch (e: KeyPermanentlyInvalidatedException) {
        ApprovalKeyState.INVALIDATED
    } catch (e: Exception) {
        ApprovalKeyState.UNKNOWN
    }
}
