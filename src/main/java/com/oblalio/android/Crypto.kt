/*
 * Encrypts and decrypts strings with AES in CBC mode and a fixed IV, exchanging ciphertext as
 * Base64 text. Both functions build the key from the UTF-8 bytes of the key string and create a
 * fresh Cipher per call, so calls do not depend on each other. Errors are printed and reach
 * callers only as a null result.
 */
package com.oblalio.android

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Crypto {

    companion object {
        /**
         * The same IV bytes serve every message in both directions; their length must equal the
         * 16-byte AES block size, or cipher.init throws and the call returns null.
         */
        val iv: ByteArray = "IV_PLACEHOLDER".toByteArray()
        val AESKEY = "AES_KEY_PLACEHOLDER"
        private var CIPHER_ALGORITHM = "AES"
        private var CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding"
        fun encrypt(message: String, key: String): String? {
            var encryptStr: String? = null
            try {
                // AES accepts only 16-, 24- or 32-byte keys, so the key string's UTF-8 length must
                // be one of these, or init throws and the result stays null.
                val keySpecs = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), CIPHER_ALGORITHM)
                val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
                cipher.init(Cipher.ENCRYPT_MODE, keySpecs, IvParameterSpec(iv))
                // Base64.DEFAULT inserts line breaks, and decrypt decodes with the same flag.
                encryptStr = Base64.encodeToString(cipher.doFinal(message.toByteArray(Charset.forName("UTF-8"))), Base64.DEFAULT)

            } catch (e: Exception){
                e.printStackTrace()
            }
            return encryptStr
        }

        fun decrypt(msg:  String?, key: String?):  String? {
            var decrypted: String? = null
            // Null or empty ciphertext, or a null key, returns null without touching the cipher.
            if(msg.isNullOrEmpty() || key == null){
                return null
            }

            try {
                val keySpec = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), CIPHER_ALGORITHM)
                val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
                cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv))

                // A wrong key or damaged input usually fails the padding check in doFinal, which
                // lands in the catch and yields null.
                val bArr = cipher.doFinal(Base64.decode(msg, Base64.DEFAULT))
                decrypted =  String(bArr)

            }catch (e: Exception){
                e.printStackTrace()
            }
            return decrypted
        }
    }
}
