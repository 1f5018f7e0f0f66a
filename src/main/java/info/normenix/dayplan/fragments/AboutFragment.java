/*
 * Fragment whose view is the inflated about layout, created with attachToRoot false so the
 * fragment machinery adds it to the container itself.
 */
package info.normenix.dayplan.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.normenix.dayplan.R;

/**
 * Shows a short text about the app and how to use it.
 */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
