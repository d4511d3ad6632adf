/*
 * Forwards a click to ViewPagerFragment.savePage, passing the page and pager configs, both edit
 * fields, the whole view config and the dialog captured at construction, plus the clicked view.
 */
package net.elrenix.editor.ui.fragment.page;

import android.view.View;
import android.widget.EditText;

import net.elrenix.core.config.ViewConfig;
import net.elrenix.ui.dialog.CustomDialog;

public final class PageEditClickListener implements View.OnClickListener {

        /**
         * All fields are public, final and set once by the constructor.
         */
        public final ViewPagerFragment pageFragment;
        public final ViewConfig.ViewPagerBean.PagesBean pageConfig;
        public final EditText nameEdit;
        public final ViewConfig.ViewPagerBean viewPagerConfig;
        public final EditText valueEdit;
        public final ViewConfig viewConfig;
        public final CustomDialog dialog;

        public PageEditClickListener(
                ViewPagerFragment pageFragment,
                ViewConfig.ViewPagerBean.PagesBean pageConfig,
                EditText nameEdit,
                ViewConfig.ViewPagerBean viewPagerConfig,
                EditText valueEdit,
                ViewConfig viewConfig,
                CustomDialog dialog) {
            this.pageFragment = pageFragment;
            this.pageConfig = pageConfig;
            this.nameEdit = nameEdit;
            this.viewPagerConfig = viewPagerConfig;
            this.valueEdit = valueEdit;
            this.viewConfig = viewConfig;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View v) {
            // The listener holds the EditText objects, not their text, so whatever savePage reads
            // from them is what they contain at the moment of the click.
            pageFragment.savePage(pageConfig, nameEdit, viewPagerConfig, valueEdit, viewConfig, dialog, v);
        }
    }
