package com.torbenix.tv

import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/** `mvn -q test-compile exec:exec@run`: MainActivity under Robolectric, driven by keys read from standard input. */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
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
        val host = Host(Robolectric.buildActivity(MainActivity::class.java).setup())
        host.idleUntil(2)
        var shot = 0
        show(host, shot++)
        println("keys: ${keys.keys.joinToString(" ")}, WAIT n (seconds); end of input quits")
        // run.sh passes the keys through a FIFO; without it they come on standard input.
        val fifo = File("target/run/keys")
        val input = if (fifo.exists()) fifo.bufferedReader() else System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim()?.uppercase() ?: break
            val words = line.split(Regex("\\s+"))
            when {
                words[0] == "WAIT" -> host.idleUntil(words.getOrNull(1)?.toLongOrNull() ?: 5)
                words[0] in keys -> { host.press(keys.getValue(words[0])); host.idleUntil(1) }
                line.isEmpty() -> continue
                else -> { println("unknown key: $line"); continue }
            }
            show(host, shot++)
        }
        host.controller.pause().stop().destroy()
    }

    private fun show(host: Host, n: Int) {
        val s = host.state
        val file = File("target/run/screen-%02d.png".format(n))
        host.screenshot(file)
        println("--- tuned=${s.tuned} overlay=${s.overlay} panel=${s.panel.ifEmpty { "-" }} power=${s.power} full=${s.full} " +
            "picture=${s.picture} static=${if (s.staticOn) "on '${s.staticMessage}'" else "off"}")
        println("    screen: " + host.texts().filter { it.isNotBlank() }.joinToString(" | "))
        println("    screenshot: ${file.absolutePath}")
    }
}
