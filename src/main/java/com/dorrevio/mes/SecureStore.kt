/*
 * Keeps string records in private SharedPreferences, encrypted with an AES-GCM key held in the
 * Android Keystore under a fixed alias. put encrypts each value with a fresh IV and stores both as
 * Base64 text joined by a colon. get splits that text and decrypts it with the same key, so both
 * depend on key() returning the same key across calls.
 */
package com.dorrevio.mes

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

class SecureStore(context: Context) : RecordStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("mes_secure_v1", Context.MODE_PRIVATE)
    private val alias = "dorrevio_mes_v1"

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is generated only on the first call; later calls reuse the stored key, which
        // keeps earlier records readable.
        if (keyStore.containsAlias(alias)) return keyStore.getKey(alias, null) as SecretKey
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    override fun get(name: String): String? {
        val value = prefs.getString(name, null) ?: return null
        val parts = value.split(':')
        // A stored value that is not exactly iv:ciphertext throws, and the stored value is left
        // untouched.
        if (parts.size != 2) throw IllegalArgumentException("本地加密记录损坏，原记录已保留")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must match the tag written by put, or doFinal fails
        // authentication.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
        return String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)))
    }

    override fun put(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the cipher generates one; it is read back through cipher.iv for
        // storage.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encoded = "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:${Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)}"
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putString(name, encoded).commit()) { "本地记录保存失败，请勿关闭客户端" }
    }
}
