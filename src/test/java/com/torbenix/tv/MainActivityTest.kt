package com.torbenix.tv

import com.torbenix.tv.ui.Overlay
import com.torbenix.tv.ui.Picture
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MainActivityTest {

    @Test
    fun startShowsTheSetWithTheLineupAndWhatWasSaved() {
        val host = Host.start(tuned = 3, style = "amber")
        val s = host.state
        assertEquals("Riverside Community TV", s.title)
        assertEquals(277, s.channels.first().number)
        assertEquals(3, s.tuned)
        assertEquals("#ffb000", s.phosphor)
        val texts = host.texts()
        assertTrue(texts.toString(), BuildConfig.VERSION_NAME in texts && "Riverside Community TV" in texts)
        assertTrue(s.picture is Picture.Stream)
        host.screenshot(File("target/screenshots/start.png"))
        println(texts)
    }
}
