/*
 * Inflates fragment_gnss and keeps its gnss_fragment layout in a static field. The static
 * setFragment and hideFragment can then show or hide it without an instance. Both throw
 * NullPointerException if called before any onViewCreated has run.
 */
package com.example.gnsslevel;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class GnssFragment extends Fragment {

    /**
     * Static, so it refers to the view of the most recently created instance.
     */
    private static LinearLayout gnss_fragment;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gnss,container,false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gnss_fragment = view.findViewById(R.id.gnss_fragment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void setFragment(){
        gnss_fragment.setVisibility(View.VISIBLE);
    }

    public static void hideFragment(){
        gnss_fragment.setVisibility(View.GONE);
    }

}
