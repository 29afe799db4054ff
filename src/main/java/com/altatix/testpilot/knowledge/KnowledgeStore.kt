/*
 * Saves and loads scan knowledge as JSON, one folder per scan id under the scans root. write
 * serializes to a temp file beside the target and renames it over the final file. of reads one
 * scan, and latest reads every folder and keeps the newest match for a root. Disk work runs on the
 * IO dispatcher, and cancellation interrupts it.
 */
package com.altatix.testpilot.knowledge

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * One folder per scan, each holding a single JSON file, written through a temp
 * file so a crash leaves the previous file whole.
 */
class KnowledgeStore(
    private val scans: Path,
) {
    suspend fun write(knowledge: AppKnowledge) =
        runInterruptible(Dispatchers.IO) {
            // The pattern keeps the id to one path segment, so resolving it cannot leave the scans
            // folder.
            require(knowledge.scanId.matches(ID)) { "A scan's id is letters, digits and dashes." }
            val folder = scans.resolve(knowledge.scanId)
            Files.createDirectories(folder)
            // Creating the draft in the same folder keeps the atomic move on one file system.
            val draft = Files.createTempFile(folder, "knowledge-", ".json")
            try {
                Files.writeString(draft, Json.mapper.writeValueAsString(knowledge))
                return@runInterruptible Files.move(
                    draft,
                    folder.resolve(FILE),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } finally {
                // After a successful move the draft is gone, so this only removes it when writing
                // or moving failed.
                Files.deleteIfExists(draft)
            }
        }

    suspend fun of(scanId: String): AppKnowledge? =
        runInterruptible(Dispatchers.IO) {
            if (!scanId.matches(ID)) return@runInterruptible null
            return@runInterruptible read(scans.resolve(scanId).resolve(FILE))
        }

    /** The latest knowledge known for [root], by when it was made. */
    suspend fun latest(root: String): AppKnowledge? =
        runInterruptible(Dispatchers.IO) {
            if (!Files.isDirectory(scans)) return@runInterruptible null
            return@runInterruptible scans
                .listDirectoryEntries()
                .asSequence()
                .map { it.resolve(FILE) }
                .filter(Files::isRegularFile)
                .mapNotNull(::read)
                .filter { it.root == root }
                .maxByOrNull { it.madeAt }
        }

    /**
     * A missing or unparsable file gives null, which latest skips.
     */
    private fun read(file: Path): AppKnowledge? =
        runCatching { Json.mapper.readValue(Files.readString(file), AppKnowledge::class.java) }
            .getOrNull()

    companion object {
        private val ID = Regex("[A-Za-z0-9-]{1,64}")
        const val FILE = "knowledge.json"
    }
}
