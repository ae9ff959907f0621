package com.wellefen.pocapan

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as the launcher does: the splash, then the main screen showing the web app.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launcherShowsSplashThenMainScreen() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertNull(shadowOf(splash).peekNextStartedActivity())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = startMain(next).get()
        assertEquals(DEFAULT_URL, shadowOf(main.webView).lastLoadedUrl)
        println("Started ${splash.javaClass.simpleName}, then ${main.javaClass.simpleName} showing $DEFAULT_URL")
    }

    @Test
    fun splashFinishedDuringTheWaitStartsNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.finish()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
