package com.talvatix

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches MainActivity under Robolectric against the stand-in, signs in when
 * -Dusername and -Dpassword are given, lets the main looper run and saves target/screen.png.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun start() {
        val activity = startApp()
        val username = System.getProperty("username")
        if (username != null) {
            activity.logIn(username, System.getProperty("password", ""))
        }
        val end = System.currentTimeMillis() + 5_000
        waitUntil { System.currentTimeMillis() > end }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png; the stand-in saw: " + standIn.requests)
    }
}
