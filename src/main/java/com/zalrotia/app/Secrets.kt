/*
 * Stores two login pairs in a private preferences file. Each e-mail is kept as plain text, and
 * each password as AES-GCM ciphertext under a key held in the Android Keystore, with that save's
 * IV stored beside it in Base64. Reads return null whenever a stored part is missing or decryption
 * fails.
 */
package com.zalrotia.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class Secrets(ctx: Context) {

    /**
     * Both pairs live in this one file, so clear() wipes every entry.
     */
    private val prefs = ctx.getSharedPreferences("gc_secrets", Context.MODE_PRIVATE)

    fun email(): String? {
        return prefs.getString("email", null)
    }

    fun password(): String? {
        return decrypt("iv", "pwd")
    }

    fun save(email: String, password: String) {
        saveTo("email", "iv", "pwd", email, password)
    }

    fun corosEmail(): String? {
        return prefs.getString("coros_email", null)
    }

    fun corosPassword(): String? {
        return decrypt("coros_iv", "coros_pwd")
    }

    fun saveCoros(email: String, password: String) {
        saveTo("coros_email", "coros_iv", "coros_pwd", email, password)
    }

    fun clearCoros() {
        prefs.edit().remove("coros_email").remove("coros_iv").remove("coros_pwd").apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun decrypt(ivKey: String, ctKey: String): String? {
        val ivB64 = prefs.getString(ivKey, null) ?: return null
        val ctB64 = prefs.getString(ctKey, null) ?: return null
        // Any failure, such as a missing key or a tag that does not verify, becomes null instead
        // of an exception.
        return runCatching {
            val c = Cipher.getInstance(TRANSFORM)
            // The Base64 flags here must match those used in saveTo, so the stored strings decode
            // back to the same bytes.
            c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(ivB64, Base64.NO_WRAP)))
            String(c.doFinal(Base64.decode(ctB64, Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrNull()
    }

    private fun saveTo(emailKey: String, ivKey: String, ctKey: String, email: String, password: String) {
        runCatching {
            val c = Cipher.getInstance(TRANSFORM)
            // No IV is supplied, so the cipher generates a fresh one; it is read back from c.iv
            // and saved, because decrypt needs it.
            c.init(Cipher.ENCRYPT_MODE, key())
            val ciphertext = c.doFinal(password.toByteArray(Charsets.UTF_8))
            prefs.edit().putString(emailKey, email).putString(ivKey, Base64.encodeToString(c.iv, Base64.NO_WRAP))
                .putString(ctKey, Base64.encodeToString(ciphertext, Base64.NO_WRAP)).apply()
        }.onFailure {
            // Keep at least the e-mail when encryption is unavailable, but not the old password.
            prefs.edit().putString(emailKey, email).remove(ivKey).remove(ctKey).apply()
        }
    }

    private fun key(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
        ks.load(null)
        // Reuses the key under ALIAS when present; a new key is generated only on first use or
        // after the entry is removed.
        val e = ks.getEntry(ALIAS, null) as? KeyStore.SecretKeyEntry
        if (e != null) {
            return e.secretKey
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false).build()
        )
        return gen.generateKey()
    }

    private companion object {
        const val ALIAS = "garmin_coach_master"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORM = "AES/GCM/NoPadding"
    }
}
