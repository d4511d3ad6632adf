package net.elrenix.editor.ui.fragment.viewedit.webco;

import net.elrenix.core.config.WebControlBean;

/**
 * What WebControlDialogFragment asks of the rules list: update an edited rule, save the list and
 * redraw it.
 */
interface WebControlCallback {
    void onEdit(WebControlBean control, String host, String removes, String script);

    void onSave();

    void onRefresh();
}
