/*
 * Builds the view by inflating fragment_no_favorites; passing false leaves attaching it to the
 * container to the fragment system.
 */
package com.lanvivo.Algemator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class NoFavoritesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_favorites, container, false);
    }
}
