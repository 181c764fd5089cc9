/*
 * Encrypts and decrypts text through AES256 using the one key held in this object.
 */
package com.tallerel.intercomsdk.internal.crypto

internal object Crypto {
    private const val secretKey = "REPLACE_WITH_32_CHAR_SECRET_KEY!"

    @JvmStatic
    fun aesEncrypt(text: String): String = AES256.encrypt(text, secretKey)

    @JvmStatic
    fun aesDecrypt(text: String): String = AES256.decrypt(text, secretKey)
}
