// Replacement for the maker's com.altatix.automator.spec.ScreenFrame: written from this project's callers.
package com.altatix.automator.spec

/** One JPEG frame of a page's screencast, [width] x [height], taken [at] (epoch ms). */
class ScreenFrame(val jpeg: ByteArray, val width: Int, val height: Int, val at: Long)
