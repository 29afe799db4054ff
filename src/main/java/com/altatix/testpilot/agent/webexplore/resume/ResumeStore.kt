package com.altatix.testpilot.agent.webexplore.resume

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads and writes the resume.json that makes a crashed run continuable. The file is written atomically into the run folder, through a temp file and a move. Throws on a write failure.
 */
object ResumeStore {

    suspend fun write(
        folder: Path,
        state: ResumeState,
    ): Path =
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(folder)
            // The temp file sits in the run folder so the move stays on one file system, as an
            // atomic move requires.
            val tmp = Files.createTempFile(folder, "resume-", ".json")
            try {
                Files.writeString(tmp, Json.mapper.writeValueAsString(state))
                val target = folder.resolve(FILE)
                // A reader sees either the old record or the whole new one, never a partial write.
                Files.move(
                    tmp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } finally {
                // After a successful move the temp path is gone, so this only clears a failed
                // write.
                Files.deleteIfExists(tmp)
            }
        }

    /**
     * The state in [folder], or null when there is none or the bytes don't parse as a state; a wrong shape counts the same as an absent file.
     */
    suspend fun read(folder: Path): ResumeState? =
        runInterruptible(Dispatchers.IO) {
            val file = folder.resolve(FILE)
            if (!Files.isRegularFile(file)) return@runInterruptible null
            runCatching { Json.mapper.readValue(Files.readString(file), ResumeState::class.java) }.getOrNull()
        }

    const val FILE: String = "resume.json"
}
