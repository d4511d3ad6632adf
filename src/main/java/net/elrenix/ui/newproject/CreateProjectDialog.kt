/*
 * Dialog for creating a new project from a chosen template, a project name and a package name. The
 * name field drives the package field: each edit converts the name to pinyin and rewrites the
 * package as "myapp.<letters>". On the create button, the name is rejected if its project
 * directory already exists. Otherwise ProjectCreator builds the project and the parent
 * ProjectFragment is told about the new directory. Template choice comes from
 * TemplateSelectFragment through launchSelector, onTemplateSelected and templateFile.
 */
package net.elrenix.ui.newproject

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.github.promeg.pinyinhelper.Pinyin
import net.elrenix.R
import net.elrenix.editor.ui.fragment.TemplateSelectFragment
import net.elrenix.project.ProjectConfig
import net.elrenix.project.ProjectCreator
import net.elrenix.ui.dialog.CustomDialog
import net.elrenix.util.TextUtils
import net.elrenix.util.ToastUtil

class CreateProjectDialog : TemplateSelectFragment() {

    private var templateLabel: TextView? = null
    private var nameEdit: EditText? = null
    private var packageEdit: EditText? = null
    /**
     * Zero means "no error"; checkNameError otherwise returns a string resource id to show on the
     * name field.
     */
    private var okCode = 0
    private val packageFormat = "myapp.%s"

    /**
     * A name is taken if the directory ProjectConfig maps it to already exists.
     */
    private fun checkNameError(name: String): Int {
        return if (ProjectConfig.getProjectDir(name).exists()) R.string.error_project_already_exists else okCode
    }

    private fun createProject(view: View) {
        val name: String = nameEdit!!.text.toString()
        val packageName: String = packageEdit!!.text.toString()
        val templatePath = templateFile
        val errorResult = checkNameError(name)
        if (errorResult != okCode) {
            nameEdit!!.error = requireActivity().getString(errorResult)
        } else {
            val projectDir = ProjectConfig.getProjectDir(name)
            val creator = ProjectCreator(projectDir)
            // The dialog stays open if creation returns false, and no message is shown in that
            // case.
            if (creator.create(requireActivity(), name, packageName, templatePath)) {
                ToastUtil.show(requireActivity(), R.string.create_success)
                // Precondition: this dialog must be shown as a child of ProjectFragment, otherwise
                // the cast throws.
                val projectFragment: ProjectFragment = requireParentFragment() as ProjectFragment
                projectFragment.addProject(projectDir)
                dismiss()
            }
        }
    }

    override fun onTemplateSelected(text: String) {
        templateLabel!!.text = text
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: CustomDialog = CustomDialog(requireActivity()).apply {
            setDialogTitle(R.string.create_app)
            setIcon(R.drawable.ic_baseline_add_circle_24)
            setContentLayout(R.layout.dialog_new_project)
            setPositiveButton(R.string.create, null)
        }
        templateLabel = dialog.findViewById(R.id.template)
        dialog.findViewById<View>(R.id.ui_template_select)?.also {
            it.setOnClickListener { launchSelector() }
        }
        nameEdit = dialog.findViewById(R.id.edit_text)
        packageEdit = dialog.findViewById(R.id.package_edit_text)

        // Registered after the dialog is built, so the create button runs createProject instead of
        // the null listener given to setPositiveButton.
        dialog.positiveButton.setOnClickListener { createProject(it) }
        nameEdit!!.addTextChangedListener(pinyinWatcher)
        return dialog
    }

    /**
     * Created with the fragment, so it already exists when onCreateDialog attaches it.
     */
    private val pinyinWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Chinese characters become pinyin with no separator. For example, if matchEnglish
            // yields "Demo", the package becomes "myapp.demo". Any manual edit to the package
            // field is overwritten on the next change to the name.
            val pinyin: String = Pinyin.toPinyin(s.toString(), "")
            packageEdit!!.setText(
                String.format(
                    packageFormat,
                    TextUtils.matchEnglish(pinyin).lowercase()
                )
            )
        }

        override fun afterTextChanged(s: Editable) {}
    }
}
