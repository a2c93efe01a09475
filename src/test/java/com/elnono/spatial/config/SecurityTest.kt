/*
 * Signs a purchase JSON with a fresh RSA key pair. It then checks that verifyPurchase accepts
 * exactly that combination of key, data and signature, and rejects each single change to it.
 */
package com.elnono.spatial.config

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

// The purchase check BillingHelper rests on: only data signed with the key's private half passes
@RunWith(RobolectricTestRunner::class)
class SecurityTest {

    @Test
    fun onlyTheSignedPurchaseVerifies() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // The X.509-encoded public key in Base64, which is the form verifyPurchase is shown to
        // accept here.
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        val purchase = "{\"productId\":\"mapit_spatial_pro_subscription\",\"purchaseState\":1}"
        val signature = Base64.getEncoder().encodeToString(Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private); update(purchase.toByteArray()); sign()
        })
        val otherKey = Base64.getEncoder().encodeToString(
            KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().public.encoded)

        assertTrue(Security.verifyPurchase(publicKey, purchase, signature))
        // Changing purchaseState from 1 to 0 alters the signed bytes, so the signature no longer
        // matches.
        assertFalse(Security.verifyPurchase(publicKey, purchase.replace("1}", "0}"), signature))
        assertFalse(Security.verifyPurchase(otherKey, purchase, signature))
        // Keys that cannot be parsed must give false rather than throw.
        assertFalse(Security.verifyPurchase("", purchase, signature))
        assertFalse(Security.verifyPurchase("not a key", purchase, signature))
        // A Base64 value unrelated to this purchase must also fail.
        assertFalse(Security.verifyPurchase(publicKey, purchase, "bm90IGEgc2lnbmF0dXJl"))
    }
}
