package com.welrelix.shield

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.welrelix.shield.ui.LauncherActivity
import stubs.BackendStandIn

/**
 * The README's start: ArgosApp (made by Robolectric from the manifest), then LauncherActivity,
 * following the activities each screen starts, and prints the text of the screen it lands on.
 * The backend stand-in (stubs/BackendStandIn.java) is started first, so the app's calls reach it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // setup() runs create, start and resume, so the first screen's startActivity calls are
        // recorded.
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // At most 10 hops, so screens that start each other cannot loop forever.
        repeat(10) {
            // Once a screen starts nothing, every remaining round finds null too.
            val next = shadowOf(controller.get()).nextStartedActivity ?: return@repeat
            println("-> " + next.component?.className)
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            // The recorded intent is passed on, so the next screen sees its extras.
            controller = Robolectric.buildActivity(cls, next).setup()
        }
        val shown = mutableListOf<String>()
        collectText(controller.get().window.decorView, shown)
        println("Screen: " + controller.get().javaClass.simpleName)
        shown.forEach { println(it) }
    }

    private fun collectText(view: View, out: MutableList<String>) {
        // Hidden views and their whole subtree are skipped, so only visible text is printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectText(view.getChildAt(i), out)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Started before JUnit, so the app's first calls find it listening.
            BackendStandIn.main(args)
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            // Exits with code 1 on any failure, so a script can check the result.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
