/*
 * Turns two fixed lists of skill ids into session skills through SkillFiles.load, using this
 * object's class loader, and names three of those ids as public constants.
 */
package com.altatix.testpilot.agent.explorer

import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SkillFiles

/** Skills for the live exploration session: [EXPLORER] and [ENGINEER], each loaded
 *  lazily from the skills folder by id. */
object ExplorerSkills {
    private const val FOLDER = "skills"

    /**
     * Lazy matters: the id lists are declared further down, and the load runs only on first
     * access, once object initialisation has filled them.
     */
    val EXPLORER: List<SessionSkill> by lazy { SkillFiles.load(FOLDER, EXPLORER_IDS, ExplorerSkills::class.java.classLoader) }
    val ENGINEER: List<SessionSkill> by lazy { SkillFiles.load(FOLDER, ENGINEER_IDS, ExplorerSkills::class.java.classLoader) }

    /**
     * Each of these three ids also appears in one of the lists below.
     */
    const val SESSION_CHARTERS: String = "session-charters"
    const val TRACE: String = "trace-ui-to-api"
    const val PERSONAS_CODE: String = "personas-from-code"

    val EXPLORER_IDS: List<String> =
        listOf(
            SESSION_CHARTERS,
            "personas",
            "forms-and-validation",
            "lists-scroll-pagination",
            "lists-and-details",
            "tabs-menus-dialogs",
            "crud-own-data",
            "auth-and-roles",
            "responsive",
        )

    /**
     * Each id here is passed to SkillFiles.load when ENGINEER is first read.
     */
    val ENGINEER_IDS: List<String> =
        listOf(
            TRACE,
            "validation-rules",
            "auth-and-roles-in-code",
            PERSONAS_CODE,
            "api-contract",
            "react-router",
            "tanstack-router",
            "nextjs",
            "vue-router",
            "spring",
            "ktor",
            "fastapi",
            "express",
        )
}
