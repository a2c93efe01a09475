/*
 * Launches the app the way a device launcher would, draws its first screen into a PNG and prints a
 * text outline of its toolbars and drawer. The launcher activity is found by resolving a
 * MAIN/LAUNCHER intent limited to the app's own package. It is then built through Robolectric's
 * full create-to-resume lifecycle. The private helpers flatten the view tree and render the menus
 * as text for the printout.
 */
package com.elnono.spatial

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start: Robolectric as the host launches the app as Android would (the manifest's application,
 * then its launcher activity through the launcher intent), writes the screen to target/start-screen.png
 * and prints the title and the toolbar and drawer items. Not a test: run it with
 * `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // a device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if the manifest declares no launcher activity for this package.
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        launcher.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        // Runs work the activity posted to the main looper, so that the drawn screen includes it.
        ShadowLooper.idleMainLooper()

        val screen = activity.window.decorView
        // Sized to the laid-out decor view; a width or height of zero would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // A relative path, resolved against the working directory Maven runs the tests in.
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("application: " + app.javaClass.name)
        println("activity: " + activity.javaClass.name)
        println("title: " + activity.title)
        for (view in views(screen)) {
            if (view is Toolbar) println("toolbar " + name(view) + ": " + items(view.menu))
            if (view is NavigationView) println("drawer: " + items(view.menu))
        }
        println("screen: " + png.absolutePath + " (" + bitmap.width + "x" + bitmap.height + ")")
    }

    /**
     * Pre-order: each view comes before its descendants, so an outer toolbar prints before any
     * nested one.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Views without an id print an empty name instead of failing the resource lookup.
     */
    private fun name(view: View): String = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)

    /**
     * Items are comma-separated and submenus nest in brackets, e.g. File [Open, Save], Help.
     */
    private fun items(menu: Menu): String = (0 until menu.size()).joinToString(", ") { i ->
        val item = menu.getItem(i)
        item.title.toString() + (if (item.hasSubMenu()) " [" + items(item.subMenu!!) + "]" else "")
    }
}
