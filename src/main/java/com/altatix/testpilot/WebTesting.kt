package com.altatix.testpilot

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.web.WebDriver
import com.altatix.automator.web.WebPage
import com.altatix.testpilot.web.WebWriter
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/**
 * How the client drives a real browser — a signed-in tab, screenshots, specs. Each part
 * can be replaced, for example by fakes in tests.
 */
class WebTesting(
    /** Driver factory — open a signed-in tab at a page. */
    val openPage: suspend (
        origin: String,
        startPath: String,
        evidenceDir: Path,
        access: TestAccess?,
    ) -> WebPage = { origin, startPath, evidenceDir, access ->
        WebDriver.open(origin, startPath, evidenceDir, access?.session, account = access?.account)
    },
    /** How test cases are written. */
    val writer: WebWriter? = null,
    /** Directory for the client's own screenshots. */
    val pictures: Path? = null,
    /** The spec runner. */
    val specs: ((SpecRun) -> Flow<SpecEvent>)? = null,
)
