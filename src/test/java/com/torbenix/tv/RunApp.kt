/*
 * Runs MainActivity interactively under Robolectric: main runs AppLauncher through JUnitCore and
 * exits with 0 only if it passed. AppLauncher reads one command a line, applies it through Host,
 * then prints the state and saves a numbered screenshot. It launches with Host.launch, not
 * Host.start, so whatever the prefs store already holds is kept, and LAUNCH keeps it across
 * restarts in the same process.
 */
package com.torbenix.tv

import android.view.KeyEvent
import android.webkit.WebView
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/** `mvn -q test-compile exec:exec@run`: MainActivity under Robolectric, driven by keys read from standard input. */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Failure traces go to standard error, and the exit code reports the outcome to the
        // calling shell.
        val result = JUnitCore.runClasses(AppLauncher::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not matched by surefire's default includes, so only RunApp runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppLauncher {
    private val keys = mapOf(
        "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
        "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "MENU" to KeyEvent.KEYCODE_MENU, "BACK" to KeyEvent.KEYCODE_BACK,
        "PLAY" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "FF" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        "REW" to KeyEvent.KEYCODE_MEDIA_REWIND,
    )

    @Test
    fun run() {
        var host = Host.launch()
        host.idleUntil(2)
        // Screenshots are numbered from 00 in the order taken: one after launch and one for each
        // command that ran.
        var shot = 0
        show(host, shot++)
        println("keys: ${keys.keys.joinToString(" ")}, WAIT n (seconds), LAUNCH [uri]; end of input quits")
        // run.sh passes the keys through a FIFO; without it they come on standard input.
        val fifo = File("target/run/keys")
        val input = if (fifo.exists()) fifo.bufferedReader() else System.`in`.bufferedReader()
        while (true) {
            // End of input gives null and ends the loop; the line is trimmed and split on runs of
            // whitespace, and its first word is upper-cased, so "wait 3" works too.
            val line = input.readLine()?.trim() ?: break
            val words = line.split(Regex("\\s+"))
            val word = words[0].uppercase()
            when {
                // WAIT with no number, or with one that doesn't parse, waits 5 seconds.
                word == "WAIT" -> host.idleUntil(words.getOrNull(1)?.toLongOrNull() ?: 5)
                // Each key gets a second of idling so IO and timed changes can settle before the
                // screenshot.
                word in keys -> { host.press(keys.getValue(word)); host.idleUntil(1) }
                // The app is closed and launched again in this process, so what it saved carries over.
                word == "LAUNCH" -> { host.close(); host = Host.launch(words.getOrNull(1)); host.idleUntil(2) }
                // A blank line reaches this branch because splitting it gives one empty word; like
                // an unknown word, it skips the screenshot.
                line.isEmpty() -> continue
                else -> { println("unknown key: $line"); continue }
            }
            show(host, shot++)
        }
        // The last host is torn down directly, without the extra idling that close adds.
        host.controller.pause().stop().destroy()
    }

    private fun show(host: Host, n: Int) {
        val s = host.state
        // %02d pads to two digits, so the eighth screenshot is screen-07.png.
        val file = File("target/run/screen-%02d.png".format(n))
        host.screenshot(file)
        println("--- tuned=${s.tuned} overlay=${s.overlay} panel=${s.panel.ifEmpty { "-" }} power=${s.power} full=${s.full} " +
            "picture=${s.picture} static=${if (s.staticOn) "on '${s.staticMessage}'" else "off"}")
        println("    screen: " + host.texts().filter { it.isNotBlank() }.joinToString(" | "))
        // Only views that are on screen are reported, and the position is given in whole seconds.
        host.view<PlayerView>()?.player?.let { println("    player: ${if (it.playWhenReady) "playing" else "paused"} at ${it.currentPosition / 1000} s") }
        // For a web picture this prints the last evaluated JavaScript, or the loaded URL if no
        // script has run.
        host.view<WebView>()?.let { val web = shadowOf(it); println("    web: ${web.lastEvaluatedJavascript ?: web.lastLoadedUrl}") }
        println("    screenshot: ${file.absolutePath}")
    }
}
