/*
 * Supplies starter contents for new files, keyed by file type. The lua, json and aly templates are
 * fixed strings filled in at construction. getTemplate fills the lua header with the file name and
 * the current date, and returns the others unchanged. Unknown types yield null, and hasTemplate
 * checks the same keys.
 */
package net.elrenix.template

import net.elrenix.util.CodeUtils

class TemplateProvider {
    /**
     * Keys are matched exactly, so "LUA" finds no template.
     */
    private val templates = HashMap<String, String>()

    init {
        // Holds exactly two %s placeholders, filled in order with name and then date, so any
        // literal percent sign added here must be written as %%.
        templates["lua"] = "--[[**\n * @Name: %s\n * @Date: %s\n * @Description: No special instructions\n *\n**]]\n\n-- load the \"import\" module,\n-- which is use to import Java class and lua module\nrequire \"import\"\n\n-- Android base class library\n-- if you don't need these, please remove them\nimport \"android.app.*\"\nimport \"android.os.*\"\nimport \"android.widget.*\"\nimport \"android.view.*\"\n\n-- Use \"loadlayout\" to load the view\n-- activity.setContentView(loadlayout(layout))\n\n-- this page using the provided parameters.\n-- args=... \n\n\n-- TODO : \n\n"
        templates["json"] = "[]"
        // Returned verbatim without formatting, so braces and percent signs need no escaping.
        templates["aly"] = """{
  CoordinatorLayout,
  layout_width="match",
  layout_height="match",
  {
    AppBarLayout,
    id="appbar",
    layout_width="match",
    layout_height="wrap",
    {
      MaterialToolbar,
      layout_width="match",
      layout_height="wrap",
      title="Appbar",
      layout_scrollFlags="scroll|enterAlways"
      --titleTextColor=this.uiManager.colors.textColorPrimary,
      --backgroundColor=this.uiManager.colors.colorPrimary
    },
  },
  {
    LinearLayout,
    orientation=LinearLayout.VERTICAL,
    layout_width="match",
    layout_height="match",
    padding="24dp",
    layout_behavior="appbar_scrolling_view_behavior",
    {
      TextView,
      layout_width="match",
      layout_height="match",
      text="My Application",
      textSize="18sp",
      textStyle="bold",
    }
  }
}"""
    }

    fun getTemplate(name: String, type: String): String? {
        return when (type) {
            // the lua template gets the file name and the current date filled in
            "lua" -> {
                val template = templates["lua"]
                // For example, getTemplate("main", "lua") returns a header whose @Name line reads
                // "main".
                if (template == null) null else String.format(template, name, CodeUtils.formatDate(System.currentTimeMillis()))
            }
            else -> if (templates.containsKey(type)) {
                templates[type]
            } else {
                null
            }
        }
    }

    fun hasTemplate(type: String): Boolean = this.templates.containsKey(type)
}
