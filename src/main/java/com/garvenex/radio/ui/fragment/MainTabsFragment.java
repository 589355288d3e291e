/*
 * Builds the main screen: a toolbar set as the activity's action bar, and a ViewPager of four tab
 * fragments bound to a TabLayout with icons only. TabPagerAdapter.addFragment fills the adapter's
 * fragment list and this fragment's titles list in the same order, so one page position indexes
 * both. onPageSelected and onResume use that index to set the activity title. Each page change
 * also refreshes the bookmark page and closes the home and explore filter menus when those pages
 * are not the one shown.
 */
package com.garvenex.radio.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.log.Logger;
import com.garvenex.radio.R;

import java.util.ArrayList;
import java.util.List;

public class MainTabsFragment extends Fragment {

    private static final String TAG = MainTabsFragment.class.getSimpleName();
    private View rootView = null;
    private Toolbar toolbar = null;
    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    private TabPagerAdapter pagerAdapter = null;
    private AppCompatActivity activity = null;
    /**
     * Filled by addFragment in step with the adapter's fragment list, so the title of tab n is
     * titles.get(n).
     */
    private List<String> titles = new ArrayList<>();

    private void setupViewPager(ViewPager viewPager) {
        try {

            // The pager's fragments are managed by the activity's FragmentManager.
            pagerAdapter = new TabPagerAdapter(activity.getSupportFragmentManager());
            // The order of these calls fixes the tab positions 0 to 3, and setupTabIcons assigns
            // its icons by those same indexes.
            pagerAdapter.addFragment(new HomeFragment(), getString(R.string.app__tab_home));
            pagerAdapter.addFragment(new ExploreFragment(), getString(R.string.app__tab_browse));
            pagerAdapter.addFragment(new BookmarkFragment(), getString(R.string.app__tab_bookmark));
            pagerAdapter.addFragment(new ProfileFragment(), getString(R.string.app__tab_setting));
            viewPager.setAdapter(pagerAdapter);

        } catch (Exception e) {
            Logger.log(TAG, "setupViewPager", e);
        }
    }

    /**
     * Must run after setupWithViewPager has created the tabs. getTabAt returns null for a missing
     * index, and the resulting exception is logged and leaves the remaining icons unset.
     */
    private void setupTabIcons() {
        try {
            tabLayout.getTabAt(0).setIcon(R.drawable.app__ic_action_home);
            tabLayout.getTabAt(1).setIcon(R.drawable.app__ic_action_world);
            tabLayout.getTabAt(2).setIcon(R.drawable.app__ic_action_love);
            tabLayout.getTabAt(3).setIcon(R.drawable.app__ic_action_profile);
        } catch (Exception e) {
            Logger.log(TAG, "setupTabIcons", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Built only once, so the action bar, pager and tabs are set up a single time and
            // reused when the view is requested again.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_main, null);
                activity = (AppCompatActivity) getActivity();

                toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
                activity.setSupportActionBar(toolbar);

                viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {}

                    @Override
                    public void onPageScrolled(int position, float offset, int offsetPixels) {}

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            // Works because the titles list and the pages share indexes.
                            String title = titles.get(position);
                            activity.setTitle(title);

                            // The adapter's list holds the fragment the pager shows, also one
                            // restored after recreation (see instantiateItem).
                            Fragment currentFragment = pagerAdapter.getItem(position);
                            if (currentFragment != null) {
                                if (currentFragment instanceof BookmarkFragment) {
                                    ((BookmarkFragment) currentFragment).refreshSelected();
                                }

                                // The static instance fields may still be null if those fragments
                                // have not been created yet, hence the checks.
                                if (!(currentFragment instanceof ExploreFragment) && ExploreFragment.instance != null) {
                                    ExploreFragment.instance.hideFilterMenu();
                                }

                                if (!(currentFragment instanceof HomeFragment) && HomeFragment.instance != null) {
                                    HomeFragment.instance.hideFilterMenu();
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(TAG, "onPageSelected", e);
                        }
                    }
                });

                // With four pages, a limit of 4 on each side keeps every page loaded whichever tab
                // is selected.
                viewPager.setOffscreenPageLimit(4);
                setupViewPager(viewPager);

                tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
                // Creates one tab per adapter page. getPageTitle returns null, so the tabs carry
                // no text and only get the icons set next.
                tabLayout.setupWithViewPager(viewPager);
                setupTabIcons();
            }
        } catch (Exception error) {
            Logger.log(TAG, "onCreateView", error);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Restores the title of the selected tab when the fragment resumes, since other
            // screens may have changed the activity title.
            String title = titles.get(tabLayout.getSelectedTabPosition());
            activity.setTitle(title);
        } catch (Exception error) {
            Logger.log(TAG, "onResume", error);
        }
    }

    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addFragment(Fragment fragment, String title) {
            try {
                fragments.add(fragment);
                titles.add(title);
            } catch (Exception e) {
                Logger.log(TAG, "addFragment", e);
            }
        }

        @Override
        public int getCount() {
            try {
                return fragments.size();
            } catch (Exception e) {
                Logger.log(TAG, "getCount", e);
                return 0;
            }
        }

        @Override
        public Fragment getItem(int index) {
            try {
                return fragments.get(index);
            } catch (Exception e) {
                Logger.log(TAG, "getItem", e);
                return null;
            }
        }

        /** After a restore the pager shows the fragment the manager kept, so the list takes it. */
        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            Fragment fragment = (Fragment) super.instantiateItem(container, index);
            // Replaces the list entry with the instance actually attached, so getItem returns the
            // fragment on screen.
            fragments.set(index, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int index) {
            return null;
        }
    }
}
