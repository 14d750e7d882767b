package com.welrelix.shield.ui.components

import android.content.Context
import com.welrelix.shield.services.InactivityMonitor

/** Выбор текста интерфейса по языку пользователя (иврит по умолчанию, русский по выбору). */
object Lang {

    /** Русский текст, если выбран язык "ru", иначе ивритский. */
    fun t(ctx: Context, he: String, ru: String): String =
        if (InactivityMonitor.getLanguage(ctx) == "ru") ru else he
}
