package net.elrenix.ui.fragment.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.elrenix.R;
import net.elrenix.ui.fragment.BaseFragment;

/**
 * Page 1 of MainActivity, "Market": a page that says there is nothing on offer yet.
 */
public class MarketFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market, container, false);
    }
}
