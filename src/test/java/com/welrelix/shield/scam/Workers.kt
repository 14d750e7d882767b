package com.welrelix.shield.scam

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/** The threads a step starts with `Thread { }` (named Thread-N) since [before], waited for, with those they start. */
fun joinWorkers(before: Set<Thread>) {
    while (true) {
        val fresh = Thread.getAllStackTraces().keys.filter { it !in before && it.isAlive && it.name.startsWith("Thread-") }
        if (fresh.isEmpty()) return
        fresh.forEach { it.join(10_000) }
    }
}

fun liveThreads(): Set<Thread> = Thread.getAllStackTraces().keys.toSet()

/** Every text under [view]. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The first text field under [view]. */
fun editText(view: View): EditText? = when (view) {
    is EditText -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editText(view.getChildAt(it)) }
    else -> null
}

/** Clicks the view showing exactly [text]. */
fun clickText(view: View, text: String) {
    val found = arrayListOf<View>()
    view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    found.single { (it as TextView).text.toString() == text }.performClick()
}
