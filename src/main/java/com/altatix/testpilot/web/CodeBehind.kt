package com.altatix.testpilot.web

import com.altatix.client.request.TestFact
import com.altatix.testpilot.facts.FileFacts
import com.altatix.testpilot.scenario.SourceExcerpt

/** The app's own code behind the screens: excerpts of its source and the facts read from its files. */
data class CodeBehind(val excerpts: List<SourceExcerpt>, val read: List<FileFacts>) {
    /** Every fact read from the code of the app under test. */
    val facts: List<TestFact> get() = read.flatMap { it.facts }

    /** Each file read, with its hash. */
    val hashes: Map<String, String> get() = read.associate { it.file to it.hash }

    companion object {
        /**
         * No excerpts and no files read, so facts is an empty list and hashes an empty map.
         */
        val NONE = CodeBehind(emptyList(), emptyList())
    }
}
