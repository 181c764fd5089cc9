/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding and carries the ciphertext as Base64
 * text. Both the key and the IV are taken from the one secret string.
 */
package com.tallerel.intercomsdk.internal.crypto

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AES256 {

    private fun cipher(opmode: Int, secretKey: String): Cipher {
        // The check counts chars, so only an ASCII key of 32 chars gives the 32 key bytes AES-256
        // needs.
        if (secretKey.length != 32) {
            throw RuntimeException("SecretKey length is not 32 chars")
        }
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val keySpec = SecretKeySpec(secretKey.toByteArray(), "AES")
        val iv = secretKey.substring(0, 16) // first 16 chars of the key as iv
        val ivSpec = IvParameterSpec(iv.toByteArray())
        c.init(opmode, keySpec, ivSpec)
        return c
    }

    fun encrypt(str: String, secretKey: String): String {
        val c = cipher(Cipher.ENCRYPT_MODE, secretKey)
        // Base64.DEFAULT inserts line breaks, which the DEFAULT decode in decrypt accepts.
        return Base64.encodeToString(c.doFinal(str.toByteArray()), Base64.DEFAULT)
    }

    fun decrypt(str: String, secretKey: String): String {
        val byteStr = Base64.decode(str.toByteArray(), Base64.DEFAULT)
        val c = cipher(Cipher.DECRYPT_MODE, secretKey)
        return String(c.doFinal(byteStr))
    }
}
