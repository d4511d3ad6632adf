/*
 * The screen is a ListView built in code: one row per string of R.array.open_source_libraries, in
 * the platform's one-line list layout. The toolbar title is set once the view exists.
 */
package net.elrenix.ui.fragment.about.licenses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import net.elrenix.R
import net.elrenix.ui.ToolbarFragment

/** The open-source libraries the app uses, each with its licence. */
class OpenSourceFragment : ToolbarFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext()).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                resources.getStringArray(R.array.open_source_libraries))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitleRes(R.string.title_open_source)
    }
}
