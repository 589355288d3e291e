/*
 * Hosts three tabs, top listing, countries and genres, in one child container and keeps the
 * options menu's filter item in step with the shown tab. selectTab swaps the child, records it in
 * currentFragment and invalidates the options menu, which rebuilds the menu through
 * onCreateOptionsMenu and shows the filter for every tab except the top listing. Filter clicks are
 * routed to the country or genre child by the type of currentFragment. The static instance field
 * points at this fragment from onCreateView until onDestroy.
 */
package com.garvenex.radio.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.common.log.Logger;
import com.garvenex.radio.R;

public class ExploreFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ExploreFragment.class.getSimpleName();

    /**
     * Set on every onCreateView so other code can reach the live instance; cleared when it is
     * destroyed.
     */
    public static ExploreFragment instance = null;

    private View rootView = null;
    /**
     * Captured in onCreateOptionsMenu and null until the menu has been built; it is passed to the
     * children's filter methods.
     */
    private MenuItem filterItem = null;
    /**
     * The child now in the container; it decides the filter item's visibility and where filter
     * clicks go.
     */
    private Fragment currentFragment = null;

    private ListingFragment topFragment = null;
    private CountryListFragment countriesFragment = null;
    private GenreFragment genresFragment = null;

    private View topTab = null;
    private View countriesTab = null;
    private View genresTab = null;

    /**
     * Tab 1 is top, 2 countries, 3 genres. The three child fragments must already exist, so this
     * is only reached after onCreateView has created them.
     */
    private void selectTab(int tab) {
        try {
            FragmentManager fragmentManager = getChildFragmentManager();

            // Both children's filter-hiding calls run before every switch, whichever tab was
            // showing, including when the tab is reselected.
            countriesFragment.hideMenuFilter(filterItem);
            genresFragment.hideFilter(filterItem);

            if (tab == 1) {
                topTab.setEnabled(false);
                countriesTab.setEnabled(true);
                genresTab.setEnabled(true);
                currentFragment = topFragment;
                fragmentManager.beginTransaction().replace(R.id.app__fragment_explore_container, topFragment).commit();
            } else if (tab == 2) {
                topTab.setEnabled(true);
                countriesTab.setEnabled(false);
                genresTab.setEnabled(true);
                currentFragment = countriesFragment;
                fragmentManager.beginTransaction().replace(R.id.app__fragment_explore_container, countriesFragment).commit();
            } else if (tab == 3) {
                topTab.setEnabled(true);
                countriesTab.setEnabled(true);
                genresTab.setEnabled(false);
                currentFragment = genresFragment;
                fragmentManager.beginTransaction().replace(R.id.app__fragment_explore_container, genresFragment).commit();
            }

            // Makes the activity rebuild its options menu, so onCreateOptionsMenu sets the filter
            // item's visibility for the new currentFragment.
            getActivity().invalidateOptionsMenu();
        } catch (Exception ex) {
            Logger.error(TAG, "selectTab", ex);
        }
    }

    /**
     * Only the country and genre tabs have a filter; with the top tab shown or no tab chosen yet,
     * this does nothing.
     */
    public void hideFilterMenu() {
        try {
            if (currentFragment != null) {
                if (currentFragment instanceof CountryListFragment) {
                    ((CountryListFragment) currentFragment).hideMenuFilter(filterItem);
                } else if (currentFragment instanceof GenreFragment) {
                    ((GenreFragment) currentFragment).hideFilter(filterItem);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "hideFilterMenu", ex);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            final int id = view.getId();
            if (id == R.id.app__fragment_explore_top) {
                selectTab(1);
            } else if (id == R.id.app__fragment_explore_countries) {
                selectTab(2);
            } else if (id == R.id.app__fragment_explore_genres) {
                selectTab(3);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "onClick", ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.app__menu_filter, menu);

            filterItem = menu.findItem(R.id.app__action_filter);

            // Before any tab is chosen the item keeps the visibility from the menu resource;
            // afterwards it is hidden only while the top listing is shown.
            if (currentFragment != null) {
                if (currentFragment instanceof ListingFragment) {
                    filterItem.setVisible(false);
                } else {
                    filterItem.setVisible(true);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "onCreateOptionsMenu", ex);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Set on each call, even when the cached root view is reused below.
            instance = this;
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_explore, null);

                topTab = rootView.findViewById(R.id.app__fragment_explore_top);
                topTab.setOnClickListener(this);

                countriesTab = rootView.findViewById(R.id.app__fragment_explore_countries);
                countriesTab.setOnClickListener(this);

                genresTab = rootView.findViewById(R.id.app__fragment_explore_genres);
                genresTab.setOnClickListener(this);

                // The top tab is a ListingFragment with swipe-to-dismiss off, source TOP and the
                // TOOLBAR flag false, keys that ListingFragment reads in its own onCreateView.
                topFragment = new ListingFragment(false);
                Bundle bundle = new Bundle();
                bundle.putString("SOURCE", "TOP");
                bundle.putBoolean("TOOLBAR", false);
                topFragment.setArguments(bundle);

                countriesFragment = new CountryListFragment();
                genresFragment = new GenreFragment();

                // Without this onCreateOptionsMenu is never called; it is set before selectTab,
                // whose invalidateOptionsMenu then builds the menu with the filter hidden for the
                // top tab.
                setHasOptionsMenu(true);
                selectTab(1);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "onCreateView", ex);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points here, so a newer instance created in
        // the meantime keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // Country filters go through handleMenuFilter and genre filters through toggleFilter;
            // the top tab ignores the item.
            if (id == R.id.app__action_filter) {
                if (currentFragment != null) {
                    if (currentFragment instanceof CountryListFragment) {
                        ((CountryListFragment) currentFragment).handleMenuFilter(filterItem);
                    } else if (currentFragment instanceof GenreFragment) {
                        ((GenreFragment) currentFragment).toggleFilter(filterItem);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "onOptionsItemSelected", ex);
        }
        // The superclass result is returned even when the filter was handled above, so this method
        // never reports the item as consumed by itself.
        return super.onOptionsItemSelected(item);
    }
}
