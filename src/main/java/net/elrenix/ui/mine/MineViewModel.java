/*
 * Builds the rows for the mine screen once, from paired icon and title array resources, and
 * exposes them as LiveData that setItems can replace.
 */
package net.elrenix.ui.mine;

import android.app.Application;
import android.content.res.TypedArray;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import net.elrenix.R;
import net.elrenix.util.ThemeHelper;
import net.elrenix.ui.adapter.bean.ListItemBean;

public class MineViewModel extends AndroidViewModel {

    private final MutableLiveData<ArrayList<ListItemBean>> items = new MutableLiveData<>();

    public MineViewModel(@NonNull Application application) {
        super(application);

        TypedArray icons = getApplication().getResources().obtainTypedArray(R.array.mine_item_icons);
        String[] titles = getApplication().getResources().getStringArray(R.array.mine_item_titles);

        ArrayList<ListItemBean> items = new ArrayList<>();
        int iconIndex = 0;
        // The titles drive the loop and the same index picks the icon, so the icon array needs at
        // least as many entries as there are titles.
        for (String title: titles) {
            int type = ListItemBean.TEXT;

            // The fourth item is a switch.
            if (iconIndex == 3) {
                type = ListItemBean.SWITCH;
            }

            ListItemBean bean = new ListItemBean(type);
            bean.setIcon(icons.getDrawable(iconIndex));
            bean.setTitle(title);

            if (type == ListItemBean.SWITCH) {
                // The switch row starts in the state ThemeHelper reports for the application.
                bean.setChecked(ThemeHelper.isNightMode(application));
            }

            items.add(bean);
            iconIndex++;
        }
        icons.recycle();
        // The value is published once, after the whole list is built, so observers never see a
        // partial list.
        this.items.setValue(items);
    }

    public void setItems(ArrayList<ListItemBean> items) {
        this.items.setValue(items);
    }

    public LiveData<ArrayList<ListItemBean>> getItems() {
        return items;
    }
}
