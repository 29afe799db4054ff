// Replacement for the maker's com.altatix.ai.session.SavedResults: written from this project's callers.
package com.altatix.ai.session

import java.nio.file.Files
import java.nio.file.Path

/** Whole tool results kept in [folder], for the model to read back a page at a time with `read_saved`. */
class SavedResults(private val folder: Path) {
    /** Saves [text] as [name] and answers the name to give `read_saved`. */
    fun save(name: String, text: String): String {
        Files.createDirectories(folder)
        Files.writeString(folder.resolve(name), text)
        return name
    }

    /** Page [page] (from 1) of the saved [name]. */
    fun read(name: String, page: Int): String {
        val file = folder.resolve(name).normalize()
        if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) throw SessionRefusal("Nothing is saved as $name.")
        val text = Files.readString(file)
        val pages = maxOf(1, (text.length + PAGE - 1) / PAGE)
        if (page < 1 || page > pages) throw SessionRefusal("$name has pages 1 to $pages.")
        val more = if (page < pages) "\n(Page $page of $pages: read_saved page ${page + 1} goes on.)" else "\n(Page $page of $pages.)"
        return text.substring((page - 1) * PAGE, minOf(text.length, page * PAGE)) + more
    }

    private companion object {
        const val PAGE = 12_000
    }
}
