/*
 * Turns the integer screen type that GeneralActivity reads from its intent into a new fragment
 * instance. Getter functions expose the same numbers to Java code. Callers pass one of the eight
 * constants, and any other value yields no fragment.
 */
package net.elrenix.ui

import androidx.fragment.app.Fragment
import net.elrenix.editor.ui.fragment.LocalHistoryFragment
import net.elrenix.editor.ui.fragment.module.ModuleCreateFragment
import net.elrenix.ui.preference.settings.SettingsFragment
import net.elrenix.ui.fragment.about.AboutFragment
import net.elrenix.ui.fragment.about.licenses.OpenSourceFragment
import net.elrenix.ui.fragment.manual.ArticleDetailFragment

/**
 * Maps a screen type passed to [GeneralActivity] to the fragment it hosts.
 */
object FragmentRegistry {
    @JvmStatic
    val TYPE_SETTINGS = 1
    @JvmStatic
    val TYPE_ABOUT = 2
    @JvmStatic
    val TYPE_LICENSE = 3
    @JvmStatic
    val TYPE_HELP = 4
    @JvmStatic
    val TYPE_MANUAL = 5
    @JvmStatic
    val TYPE_ABOUT_DETAIL = 6
    @JvmStatic
    val TYPE_EDITOR = 7
    @JvmStatic
    val TYPE_EDITOR_HELP = 8

    /**
     * Camel-case static accessors for Java callers; each returns its constant unchanged.
     */
    @JvmStatic fun getTypeSettings() = TYPE_SETTINGS
    @JvmStatic fun getTypeAbout() = TYPE_ABOUT
    @JvmStatic fun getTypeLicense() = TYPE_LICENSE
    @JvmStatic fun getTypeHelp() = TYPE_HELP
    @JvmStatic fun getTypeManual() = TYPE_MANUAL
    @JvmStatic fun getTypeAboutDetail() = TYPE_ABOUT_DETAIL
    @JvmStatic fun getTypeEditor() = TYPE_EDITOR
    @JvmStatic fun getTypeEditorHelp() = TYPE_EDITOR_HELP

    /**
     * Builds a fresh fragment on every call. TYPE_SETTINGS and TYPE_HELP both give a
     * SettingsFragment. An unknown value, such as GeneralActivity's -1 default, returns null.
     */
    fun createFragment(type: Int): Fragment? =
        when (type) {
            TYPE_EDITOR -> LocalHistoryFragment()
            TYPE_SETTINGS -> SettingsFragment()
            TYPE_LICENSE -> ReaderFragment.create()
            TYPE_ABOUT -> AboutFragment.createFragment()
            TYPE_HELP -> SettingsFragment()
            TYPE_MANUAL -> ArticleDetailFragment()
            TYPE_ABOUT_DETAIL -> OpenSourceFragment()
            TYPE_EDITOR_HELP -> ModuleCreateFragment()
            else -> null
        }
}
