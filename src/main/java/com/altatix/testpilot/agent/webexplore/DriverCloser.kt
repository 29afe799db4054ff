package com.altatix.testpilot.agent.webexplore

import com.altatix.automator.web.WebDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// Closes the driver on the IO dispatcher, since close() blocks.
internal suspend fun closeDriver(driver: WebDriver) {
    // If the coroutine is cancelled, the thread blocked in close() is interrupted.
    runInterruptible(Dispatchers.IO) { driver.close() }
}
