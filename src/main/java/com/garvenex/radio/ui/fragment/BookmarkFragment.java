/*
 * Hosts two tabs, favourites and recent, and swaps the matching child fragment into one container
 * when a tab header is clicked. onCreateView builds the view, both child fragments and the click
 * listeners on its first call, then opens tab 1; later calls return the kept root view unchanged.
 * refreshSelected forwards a refresh request to both children.
 */
package com.garvenex.radio.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.log.Logger;
import com.garvenex.radio.R;

public class BookmarkFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = BookmarkFragment.class.getSimpleName();
    private View rootView = null;

    /**
     * Created once in onCreateView and reused on every tab switch, so each child keeps its own
     * state across switches.
     */
    private StationListFragment favouriteFragment = null;
    private RecentFragment recentFragment = null;

    private View favouriteTab = null;
    private View recentTab = null;

    /**
     * Tab 1 is favourites and tab 2 is recent; the chosen tab's header is disabled so it cannot be
     * clicked again, and any other number changes nothing.
     */
    private void setTab(int tab) {
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (tab == 1) {
                favouriteTab.setEnabled(false);
                recentTab.setEnabled(true);
                fragmentManager.beginTransaction().replace(R.id.app__fragment_bookmark_container, favouriteFragment).commit();
            } else if (tab == 2) {
                favouriteTab.setEnabled(true);
                recentTab.setEnabled(false);
                fragmentManager.beginTransaction().replace(R.id.app__fragment_bookmark_container, recentFragment).commit();
            }
        } catch (Exception ex) {
            Logger.error(TAG, "setTab", ex);
        }
    }

    /**
     * Before onCreateView has run both children are null and nothing happens.
     */
    public void refreshSelected() {
        try {
            if (favouriteFragment != null) {
                favouriteFragment.reloadIfSelected();
            }
            if (recentFragment != null) {
                recentFragment.loadIfSelected();
            }
        } catch (Exception ex) {
            Logger.error(TAG, "refreshSelected", ex);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            final int id = view.getId();
            if (id == R.id.app__fragment_bookmark_favourite) {
                setTab(1);
            } else if (id == R.id.app__fragment_bookmark_recent) {
                setTab(2);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "onClick", ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Setup happens only on the first call, so a reused root view keeps whichever tab was
            // last chosen instead of going back to tab 1.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_bookmark, null);

                favouriteTab = rootView.findViewById(R.id.app__fragment_bookmark_favourite);
                favouriteTab.setOnClickListener(this);

                recentTab = rootView.findViewById(R.id.app__fragment_bookmark_recent);
                recentTab.setOnClickListener(this);

                favouriteFragment = new StationListFragment();
                recentFragment = new RecentFragment();

                setTab(1);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "onCreateView", ex);
        }
        return rootView;
    }
}
