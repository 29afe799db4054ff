package com.altatix.testpilot.facts

import java.security.MessageDigest

/**
 * Git-style blob hash: `sha1("blob <byte-length>\0" + source)` as lowercase
 * hex, over the UTF-8 source bytes.
 *
 * It's a content fingerprint, NOT a stable id. Any change to the content
 * changes the hash.
 */
object FileHash {
    fun of(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-1")
        // The header counts UTF-8 bytes, not characters, so non-ASCII sources hash the way git
        // hashes them.
        digest.update("blob ${bytes.size}\u0000".toByteArray(Charsets.US_ASCII))
        return digest.digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
