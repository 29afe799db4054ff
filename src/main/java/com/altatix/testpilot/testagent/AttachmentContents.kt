package com.altatix.testpilot.testagent

import com.altatix.client.request.MediaAttachment
import dev.langchain4j.data.message.Content

// By default, attachments add no content to a turn.
internal suspend fun attachmentContents(attachments: List<MediaAttachment>): List<Content> = emptyList()
