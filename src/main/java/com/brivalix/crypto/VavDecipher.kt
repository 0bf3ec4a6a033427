package com.brivalix.crypto

import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A chapter file is a 16-byte IV followed by the audio under AES/CTR/NoPadding with the app key.
 * The API server encrypts through [cipher] too.
 */
object VavDecipher {

    private val key = SecretKeySpec("brivalix-chapter".toByteArray(Charsets.US_ASCII), "AES")

    @JvmStatic
    fun cipher(mode: Int, iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(mode, key, IvParameterSpec(iv))
        return cipher
    }

    @JvmStatic
    fun decipher(inPath: String, outPath: String) {
        DataInputStream(FileInputStream(inPath)).use { input ->
            val iv = ByteArray(16)
            input.readFully(iv)
            CipherOutputStream(FileOutputStream(outPath), cipher(Cipher.DECRYPT_MODE, iv)).use { input.copyTo(it) }
        }
    }
}
