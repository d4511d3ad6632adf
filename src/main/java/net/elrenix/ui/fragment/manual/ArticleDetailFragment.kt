package net.elrenix.ui.fragment.manual

import android.os.Bundle
import android.view.View
import net.elrenix.common.extensions.setVisible
import net.elrenix.util.ToastUtil
import net.elrenix.ui.ReaderFragment

class ArticleDetailFragment : ReaderFragment(), ArticleLoader.Listener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar.setVisible(true)
        // A missing key reads as 0. Null arguments leave the loader's default, which is also 0, so
        // both request id 0.
        val id = arguments?.getInt(ARG_ID)
        val loader = ArticleLoader(requireActivity()).also {
            it.setListener(this)
            if (id != null) {
                it.setArticleId(id)
            }
        }
        loader.load()
    }

    override fun onContentLoaded(text: String) {
        progressBar.setVisible(false)
        renderContent(text, true)
    }

    override fun onError(error: String) {
        // Skips the update when detached, since activity is then null.
        activity?.run {
            runOnUiThread {
                progressBar.setVisible(false)
                ToastUtil.show(error, requireActivity())
            }
        }
    }

    companion object {
        private const val ARG_ID = "arg_id"
        private const val ARG_TITLE = "arg_title"

        /**
         * Builds the bundle this fragment reads, with the id under ARG_ID, which onViewCreated
         * reads back.
         */
        fun createArguments(id: Int, title: String): Bundle {
            val arguments = Bundle()
            arguments.putInt(ARG_ID, id)
            arguments.putString(ARG_TITLE, title)
            return arguments
        }
    }
}
