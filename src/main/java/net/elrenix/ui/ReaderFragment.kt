/*
 * Shows Markdown text in a TextView under the shared toolbar, with HTML support and optional Lua
 * syntax highlighting. The content and title arrive as fragment arguments, usually the intent
 * extras that GeneralActivity copies over. They are rendered once the view exists.
 */
package net.elrenix.ui

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.noties.prism4j.Prism4j
import io.noties.markwon.Markwon
import io.noties.markwon.html.HtmlPlugin
import io.noties.markwon.syntax.SyntaxHighlightPlugin
import io.noties.markwon.syntax.Prism4jThemeDefault
import net.elrenix.R
import net.elrenix.extensions.isNotNull
import net.elrenix.extensions.toFile
import net.elrenix.ui.common.LuaGrammarLocator

open class ReaderFragment : ToolbarFragment() {

    private lateinit var text: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        text = requireView().findViewById(R.id.text)

        // Without arguments nothing is rendered and the toolbar title is left as it was.
        arguments?.also {
            it.getString("arg_title")?.also { title ->
                setToolbarTitle(title)
            }
            renderContent(
                when {
                    // Inline arg_text takes priority over arg_file. The file is read in full here,
                    // before rendering, and with neither key the content is empty.
                    it.containsKey("arg_text") -> it.getString("arg_text").orEmpty()
                    it.containsKey("arg_file") -> it.getString("arg_file").orEmpty().toFile().readText()
                    else -> ""
                },
                it.getBoolean("arg_language_support", false)
            )
        }
        // Makes links in the rendered text respond to taps.
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Builds a new Markwon instance on every call, so it needs an attached activity and a view
     * that has already been created.
     */
    fun renderContent(contentText: String, languageSupport: Boolean) {
        if (contentText.isNotNull) {
            val markwon = Markwon.builder(requireActivity())
                .apply { usePlugin(HtmlPlugin.create()) }
                .apply {
                    if (languageSupport){
                        usePlugin(SyntaxHighlightPlugin.create(Prism4j(LuaGrammarLocator()), Prism4jThemeDefault.create()))
                    }
                }
                .build()
            markwon.setMarkdown(text, contentText)
        }
    }

    companion object {
        fun create(): ReaderFragment {
            return ReaderFragment()
        }
    }
}
