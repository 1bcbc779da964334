/*
 * Fragment that inflates fragment_legend and keeps its root LinearLayout in a static field, so the
 * static setFragment and hideFragment can show or hide it from anywhere. The field holds the view
 * of whichever instance was created last and starts null, so both methods need a created view
 * first.
 */
package com.example.gnsslevel;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class legendFragment extends Fragment {

    private static LinearLayout legend_fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legend, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        legend_fragment = view.findViewById(R.id.legend_fragment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public static void setFragment() {
        legend_fragment.setVisibility(View.VISIBLE);
    }

    public static void hideFragment() {
        legend_fragment.setVisibility(View.GONE);
    }
}
