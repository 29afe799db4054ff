package com.altatix.testpilot.agent.code

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * Draws an API reading as a 1280x800 JPEG page: a title, then the given lines underneath it.
 */
object ApiCard {
    private const val WIDTH = 1280
    private const val HEIGHT = 800

    /**
     * @param lines one entry per thing to show. They are drawn as far as they fit on the page;
     *  the rest is left off.
     */
    fun draw(
        file: Path,
        title: String,
        lines: List<String>
    ): Path {
        System.setProperty("java.awt.headless", "true")

        // JPEG has no alpha channel, so the image is made RGB only.
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.color = Color(247, 248, 250)
            g.fillRect(0, 0, WIDTH, HEIGHT)
            g.color = Color(31, 41, 55)

            g.font = Font(Font.SANS_SERIF, Font.BOLD, 44)
            g.drawString(title.take(48), 56, 104)

            g.font = Font(Font.MONOSPACED, Font.PLAIN, 26)
            var y = 180
            // A long line would run off the right edge rather than wrap, so break it into
            // 80-character pieces drawn one under the other.
            val wrapped = lines.flatMap { line -> line.chunked(80) }
            for (line in wrapped) {
                // Baselines run 180, 218, … 750; the next, 788, passes 760, so at most 16 lines
                // are drawn.
                if (y > HEIGHT - 40) break
                g.drawString(line, 56, y)
                y += 38
            }
        } finally {
            g.dispose()
        }

        // toAbsolutePath gives a bare file name a parent, and the directories must exist before
        // ImageIO writes the file.
        Files.createDirectories(file.toAbsolutePath().parent)
        ImageIO.write(image, "jpg", file.toFile())
        return file
    }
}
