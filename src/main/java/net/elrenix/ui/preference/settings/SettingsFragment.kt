/*
 * Builds the root settings screen from the root_preferences XML resource and makes the hosting
 * activity's toolbar its support action bar before setting the title. The toolbar lookup expects
 * the activity layout to contain R.id.toolbar. The "about" preference opens the About screen
 * through GeneralActivity.
 */
package net.elrenix.ui.preference.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import net.elrenix.R
import net.elrenix.ui.FragmentRegistry
import net.elrenix.ui.GeneralActivity

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        (requireActivity() as AppCompatActivity).apply {
            setSupportActionBar(toolbar)
        }
        toolbar.setTitle(R.string.title_settings)

        // findPreference gives null when no preference has this key, and the safe call then skips
        // the listener; returning true marks the click as handled.
        findPreference<Preference>("about")?.setOnPreferenceClickListener {
            GeneralActivity.launcher.start(requireActivity(), FragmentRegistry.getTypeAbout())
            true
        }
    }
}
