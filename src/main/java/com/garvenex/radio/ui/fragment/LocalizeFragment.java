/*
 * Hosts a country screen with two tabs swapped inside a child container: a ListingFragment for
 * channels and a StateListFragment for states, both given the same arguments. It parses the
 * country from the "COUNTRY" JSON argument to set the toolbar title and to show the tab strip only
 * when the country has states. The toolbar's back button and a swipe-to-dismiss gesture both pop
 * the activity's back stack.
 */
package com.garvenex.radio.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.log.Logger;
import com.swipedismisslayout.SwipeDismissLayout;
import com.garvenex.radio.R;
import com.garvenex.radio.model.Country;

import org.json.JSONObject;

public class LocalizeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = LocalizeFragment.class.getSimpleName();
    /**
     * Set to the most recent instance on every onCreateView; cleared when it is destroyed.
     */
    public static LocalizeFragment instance = null;

    private View rootView = null;

    private ListingFragment countryFragment = null;
    private StateListFragment stateFragment = null;
    private View channelTab = null;
    private View stateTab = null;
    private View tabLayout = null;

    private AppCompatActivity activity = null;
    private Toolbar toolbar = null;

    private SwipeDismissLayout swipeLayout = null;

    /**
     * Action 1 shows the channel list and action 2 the state list; any other value does nothing.
     * The tab for the page being shown is disabled, so tapping it again does not repeat the
     * replace. The swap goes through the child fragment manager without addToBackStack, so Back
     * leaves the whole screen rather than the tab.
     */
    private void switchTab(int action) {
        try {
            android.support.v4.app.FragmentManager fm = getChildFragmentManager();

            if (action == 1) {
                channelTab.setEnabled(false);
                stateTab.setEnabled(true);

                fm.beginTransaction().replace(R.id.app__fragment_localize_container, countryFragment).commit();
            }
            else if (action == 2) {
                channelTab.setEnabled(true);
                stateTab.setEnabled(false);

                fm.beginTransaction().replace(R.id.app__fragment_localize_container, stateFragment).commit();
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "switchTab", e);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setTabVisibility(int visibility) {
        try {
            tabLayout.setVisibility(visibility);
        }
        catch (Exception e) {
            Logger.error(TAG, "setTabVisibility", e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.app__fragment_localize_channel) {
                switchTab(1);
            }
            else if (v.getId() == R.id.app__fragment_localize_state) {
                switchTab(2);
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Updated on every view creation, including when the cached rootView is reused.
            instance = this;
            // The views and both child fragments are built only once per instance; later calls
            // return the cached rootView.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_localize, null);

                swipeLayout = (SwipeDismissLayout) rootView.findViewById(R.id.app__swipe_back);
                swipeLayout.setSwipeCallBack(new SwipeDismissLayout.SwipeCallBack() {
                    @Override
                    public void onSwipeDismiss() {
                        activity.getSupportFragmentManager().popBackStackImmediate();
                    }
                });

                activity = (AppCompatActivity) getActivity();
                toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
                toolbar.setNavigationIcon(R.drawable.app__ic_action_back);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.getSupportFragmentManager().popBackStackImmediate();
                    }
                });

                // Controls
                channelTab = rootView.findViewById(R.id.app__fragment_localize_channel);
                channelTab.setOnClickListener(this);

                stateTab = rootView.findViewById(R.id.app__fragment_localize_state);
                stateTab.setOnClickListener(this);

                tabLayout = rootView.findViewById(R.id.app__fragment_localize_tab);

                // Populate data
                String data = null;
                // The country is parsed only when SOURCE is "COUNTRY"; otherwise the title and tab
                // visibility keep their layout defaults and data stays null. An exception while
                // parsing goes to the outer catch, which also skips creating the child fragments
                // below.
                if (getArguments() != null) {
                    String source = getArguments().getString("SOURCE");
                    if (source != null && source.equals("COUNTRY")) {
                        data = getArguments().getString("COUNTRY");
                        Country country = Country.fromJson(new JSONObject(data));
                        if (country != null) {
                            toolbar.setTitle(country.name);

                            if (country.state) {
                                setTabVisibility(View.VISIBLE);
                            }
                            else {
                                setTabVisibility(View.GONE);
                            }
                        }
                    }
                }

                // One Bundle is shared by both children: each opens in "COUNTRY" mode without its
                // own toolbar and receives the same country JSON, or null.
                Bundle args = new Bundle();
                args.putString("SOURCE", "COUNTRY");
                args.putBoolean("TOOLBAR", false);
                args.putString("COUNTRY", data);

                countryFragment = new ListingFragment(false);
                countryFragment.setArguments(args);

                stateFragment = new StateListFragment();
                stateFragment.setArguments(args);

                // The screen always starts on the channel tab.
                switchTab(1);
            }

            // Swipe-to-dismiss is enabled only on KitKat (API 19) and newer; the check runs again
            // on every view creation.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                swipeLayout.setEnableSwipe(true);
            }
            else {
                swipeLayout.setEnableSwipe(false);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onCreateView", e);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears instance only if it still points to this fragment, so destroying an older
        // instance cannot erase a newer one's reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
