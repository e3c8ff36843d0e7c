/*
 * Hashes a file's bytes with MD5 by streaming them through a DigestInputStream in 8 KB reads, so a
 * large file is never held in memory at once.
 */
package com.dratelix.yoyoteacher.utils

import java.io.FileInputStream
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest

object CommonUtils {
    // 文件的MD5值，32位小写十六进制；不是可读文件时返回 null
    fun getFileMD5(path: String): String? {
        val digest = MessageDigest.getInstance("MD5")
        try {
            DigestInputStream(FileInputStream(path), digest).use {
                val buffer = ByteArray(8192)
                // The loop only drives the stream: every byte read updates the digest, and the
                // buffer contents are thrown away.
                while (it.read(buffer) != -1) {}
            }
        } catch (e: IOException) {
            return null
        }
        // %02x pads each byte to two digits (0x0f gives 0f).
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
