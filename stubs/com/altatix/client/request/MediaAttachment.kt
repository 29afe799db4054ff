// Replacement for the maker's com.altatix.client.request.MediaAttachment: written from this project's callers.
package com.altatix.client.request

import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.TextContent
import java.util.Base64

/** A file attached to a chat message: its name, its mime type and its bytes in base64. */
data class MediaAttachment(val name: String, val mimeType: String = "", val data: String = "") {

    /** What the model is shown: an image as image content, a text file as its text. */
    fun content(): Content =
        if (mimeType.startsWith("image/")) ImageContent.from(data, mimeType)
        else TextContent.from("$name:\n" + String(Base64.getDecoder().decode(data), Charsets.UTF_8))

    companion object {
        /** At most this many attachments in one conversation. */
        private const val MAX_COUNT = 10

        /** At most this many bytes (decoded) over all attachments of one conversation. */
        private const val MAX_BYTES = 10L * 1024 * 1024

        /** What is wrong with these attachments, or null when they can be sent. */
        fun problem(attachments: List<MediaAttachment>): String? {
            if (attachments.size > MAX_COUNT) return "At most $MAX_COUNT files can be attached."
            attachments.firstOrNull { !it.mimeType.startsWith("image/") && !it.mimeType.startsWith("text/") }
                ?.let { return "${it.name} is neither an image nor a text file." }
            val bytes = attachments.sumOf { a ->
                runCatching { Base64.getDecoder().decode(a.data).size.toLong() }.getOrNull()
                    ?: return "${a.name} is not valid base64."
            }
            return if (bytes > MAX_BYTES) "The attached files are larger than ${MAX_BYTES / 1024 / 1024} MB together." else null
        }
    }
}
