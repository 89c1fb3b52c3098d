/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, using a key taken as
 * the SHA-256 digest of a secret string. encrypt draws a fresh random 16-byte IV for each call and
 * returns the ciphertext and IV as a pair of unwrapped Base64 strings; decrypt takes both back
 * with the same secret and returns null on any failure.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Simple AES/CBC symmetric crypto helper.
 * The key is derived from the given secret via SHA-256.
 */
object CryptoUtil {

    private fun deriveKey(secret: String): ByteArray {
        // Derive a 32-byte key from secret via SHA-256
        val md = MessageDigest.getInstance("SHA-256")
        // SHA-256 always yields 32 bytes, which SecretKeySpec uses as an AES-256 key, and the same
        // secret always gives the same key.
        val digest = md.digest(secret.toByteArray(Charsets.UTF_8))
        return digest
    }

    fun encrypt(plaintext: String, secret: String): Pair<String, String> {
        val key = deriveKey(secret)
        // A new IV on each call makes the same plaintext encrypt differently every time, so the IV
        // must be kept with its ciphertext.
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val b64Ct = Base64.encodeToString(ct, Base64.NO_WRAP)
        val b64Iv = Base64.encodeToString(iv, Base64.NO_WRAP)
        return Pair(b64Ct, b64Iv)
    }

    fun decrypt(base64Ciphertext: String, base64Iv: String, secret: String): String? {
        return try {
            val key = deriveKey(secret)
            val iv = Base64.decode(base64Iv, Base64.NO_WRAP)
            // AES-CBC needs exactly a 16-byte IV; any other length returns null before the cipher
            // is set up.
            if (iv.size != 16) return null
            val ct = Base64.decode(base64Ciphertext, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            // A wrong secret or altered ciphertext usually fails the padding check here, and the
            // catch turns that into null.
            val pt = cipher.doFinal(ct)
            String(pt, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
