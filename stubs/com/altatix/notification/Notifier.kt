// Replacement for the maker's com.altatix.notification (Notifier, Progress, Work, FailureReason): written from this project's callers.
package com.altatix.notification

/** A piece of work the developer is told about: its kind, a label and the project folder it concerns. */
data class Work(val kind: String, val label: String, val folder: String)

/** Tells the developer about work begun and how it ended. */
interface Notifier {
    /** Work has begun; the handle tells how it ends. */
    fun begin(work: Work): Progress

    companion object {
        /** Tells no one. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Progress = object : Progress {
                override fun done(message: String) {}
                override fun cancelled() {}
                override fun failed(reason: FailureReason) {}
            }
        }
    }
}

/** Begun work; it ends in exactly one of these calls. */
interface Progress {
    /** The work is done; [message] sums it up in one line. */
    fun done(message: String)

    /** The work was stopped. */
    fun cancelled()

    /** The work failed. */
    fun failed(reason: FailureReason)
}

/** Why work failed, in words a developer can read. */
data class FailureReason(val message: String) {
    companion object {
        /** The reason [cause] gives. */
        fun of(cause: Throwable): FailureReason =
            FailureReason(cause.message ?: cause.javaClass.simpleName)
    }
}
