package billing

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Checks a purchase's signature against the app's public key (SHA1withRSA over the purchase JSON).
 */
object Security {
    /**
     * The app's base64 RSA public key. It is not part of these sources, so it stays empty and every
     * purchase fails verification.
     */
    const val publicKey = ""

    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Empty input returns false without touching the crypto classes.
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            // The key must be DER SubjectPublicKeyInfo, base64-encoded. java.util.Base64 exists on
            // Android only from API 26.
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // Kotlin encodes as UTF-8. The signature covers these exact bytes, so any change
                // to the JSON text fails verification.
                update(signedData.toByteArray())
                verify(Base64.getDecoder().decode(signature))
            }
        } catch (e: Exception) {
            // A malformed key or signature verifies nothing.
            false
        }
    }
}
