package com.torbenix.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import com.torbenix.tv.data.TvPrefs
import com.torbenix.tv.data.tvStore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's side of a run: the activity under Robolectric, the remote's keys, and what the screen shows. */
class Host(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val vm: SetViewModel get() = activity.viewModel
    val state get() = vm.state.value

    /** Runs the main looper (and so the clock) until [done], giving the IO threads real time too. */
    fun idleUntil(seconds: Long = 10, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // The set's clock keeps pace with the real one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(10)
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done()
    }

    /** Lets [seconds] of the set's clock pass at once. */
    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun press(code: Int) {
        // Down, then up, as the remote sends them, so MainActivity's taken flag sees both halves
        // of one press.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // 50 ms of the set's clock lets work posted by the key run before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** The texts the screen shows, read from the Compose semantics tree. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        // The unmerged tree lists each text node on its own. This throws if no Compose root view
        // is on the screen.
        walk(view<ViewRootForTest>()!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    fun bitmap(): Bitmap {
        val root = activity.window.decorView
        // Takes the decor view's current size; createBitmap throws on a zero width or height, so
        // the view must have been laid out.
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    fun screenshot(file: File) {
        val bmp = bitmap()
        // The folder is made first, so the first screenshot into a fresh target folder does not
        // fail.
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The first view of type [T] on the screen. */
    inline fun <reified T> view(): T? = find(activity.window.decorView) { it is T } as T?

    fun find(v: View, hit: (View) -> Boolean): View? {
        if (hit(v)) return v
        // Depth first in child order, checking each view before its children, so the first hit is
        // the one nearest the top of the tree.
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), hit)?.let { return it }
        return null
    }

    /**
     * Destroys the activity and lets what it left (a prefs write waiting for the main thread) finish:
     * the store outlives the test, and a write cut off at its end would hold up every later one.
     */
    fun close() {
        controller.pause().stop().destroy()
        // With no condition given, this waits the whole second.
        idleUntil(1)
    }

    companion object {
        var last: Host? = null

        /**
         * Starts MainActivity (with a launch [uri] when given) after writing what the last session
         * saved: the store is one per process, so each start sets it anew.
         */
        fun start(setupDone: Boolean = true, tuned: Int? = null, style: String = "", token: String = "", uri: String? = null): Host {
            val ctx = RuntimeEnvironment.getApplication()
            runBlocking {
                // Cleared first, so a key one test wrote and the next leaves out does not carry
                // over.
                ctx.tvStore.edit { it.clear() }
                val prefs = TvPrefs(ctx)
                if (setupDone) prefs.setSetupDone()
                tuned?.let { prefs.setTuned(it) }
                // Style and token are always written, as empty strings when not given.
                prefs.setStyle(style)
                prefs.setToken(token)
            }
            val host = launch(uri)
            // Waits for a lineup and for the status to leave "Tuning in…". The result is ignored:
            // a start that never gets there goes on after 10 s and the asserts report it.
            host.idleUntil { host.state.channels.isNotEmpty() && host.state.status != "Tuning in…" }
            last = host
            return host
        }

        /** Launches MainActivity as the home screen does, with a launch [uri] as its intent data when given. */
        fun launch(uri: String? = null): Host {
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            uri?.let { intent.data = Uri.parse(it) }
            return Host(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }
    }
}
