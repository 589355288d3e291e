/*
 * Shows a paged list of radio channels for the chosen country, or for a state within it, and
 * fetches each page off the main thread before appending it to a RecyclerView. onCreateView builds
 * the views once and starts the first load while the list is empty. The adapter's load-more
 * callback (onDone) adds a loading row and fetches the next page, and refreshCountry clears the
 * list and starts again from page zero. Each LoadStationsTask first resolves the country in
 * AppGlobals if none is set, then fetches page `page` from ChannelRepository. Its onPostExecute
 * then switches between the progress, list, error and country-picker views.
 */
package com.garvenex.radio.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.log.Logger;
import com.garvenex.radio.AppGlobals;
import com.garvenex.radio.R;
import com.garvenex.radio.api.CountryCodes;
import com.garvenex.radio.channelcache.ChannelRepository;
import com.garvenex.radio.c.locale.LocalizeRepository;
import com.garvenex.radio.country.CountryRepository;
import com.garvenex.radio.listener.Callback;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.model.CodeName;
import com.garvenex.radio.model.Country;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.ui.adapter.ChannelAdapter;

import java.util.ArrayList;

/**
 * Registers itself with the adapter both as the load-more listener and as the item-click listener,
 * and handles clicks on the error view and the country-picker view.
 */
public class LocationListingFragment extends Fragment implements View.OnClickListener, Callback, ProgressListener {

    private static final String TAG = LocationListingFragment.class.getSimpleName();
    private View rootView = null;
    private View errorView = null;
    private View progressView = null;
    private View countryZoneView = null;
    /**
     * Index of the next page to request. It starts at 0, rises only when a task gets a non-empty
     * result, and is reset by refreshCountry.
     */
    private int page = 0;
    /** Counts country refreshes; a load started before the last one is dropped. */
    private int refreshes = 0;

    /**
     * The adapter is given this same list, so every change here must be followed by the matching
     * notify call. During load-more its last entry is the null loading row.
     */
    private ArrayList<Channel> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    private LinearLayoutManager layoutManager;

    @Override
    public void onDone() {
        try {
            // The null entry is the loading row. onPostExecute removes the last item on the
            // assumption that it is this placeholder, so nothing may be appended between this call
            // and the task's end.
            // The row and its insert notification are posted rather than done directly, so they
            // are not raised while the RecyclerView is still handling the scroll that triggered
            // load-more, and together, so no layout sees the list and the adapter disagree.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        items.add(null);
                        adapter.notifyItemInserted(items.size() - 1);
                    } catch (Exception e) {
                        Logger.log(TAG, "onDone", e);
                    }
                }
            });

            new LoadStationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            Logger.log(TAG, "onDone", e);
        }
    }

    /**
     * Handles an item click. A null item (the loading row) is ignored, and any other item plays
     * from its position within the full list.
     */
    @Override
    public void onProgress(int position) {
        try {
            Channel item = adapter.getItem(position);
            if (item != null) {
                MainActivity activity = (MainActivity) getActivity();
                // The activity gets the shared list itself together with the clicked index, so the
                // position must refer to this list.
                activity.playChannel(position, items);
            }
        } catch (Exception e) {
            Logger.log(TAG, "onProgress", e);
        }
    }

    // Reloads the listing from the first page for the given country
    public void refreshCountry(Country country) {
        try {
            if (country != null) {
                countryZoneView.setVisibility(View.GONE);
                // Resetting page and bumping refreshes makes any task that is still running drop
                // its result. For example, a task built with refresh = 2 sees refreshes = 3 after
                // this and returns early, so the previous country's page is never appended to the
                // new list.
                page = 0;
                refreshes++;
                if (items != null) items.clear();
                adapter.notifyDataSetChanged();
                // A fragment not added loads its empty list in onCreateView when it is shown.
                if (isAdded()) new LoadStationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Logger.log(TAG, "refreshCountry", e);
        }
    }

    @Override
    public void onClick(View v) {
        try {

            final int id = v.getId();
            // Tapping the error view retries at the current page, which did not advance after the
            // failed or empty result that showed it.
            if (id == R.id.app__listing_error) {
                new LoadStationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (id == R.id.app__country_zone) {
                HomeFragment.instance.openCountrySelector();
            }

        } catch (Exception e) {
            Logger.log(TAG, "onClick", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The view tree, adapter and listeners are built once and reused whenever the
            // fragment's view is requested again.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_recycle, null);
                rootView.findViewById(R.id.toolbar).setVisibility(View.GONE);

                recyclerView = (RecyclerView) rootView.findViewById(R.id.zlr__listing_recycle);
                recyclerView.setHasFixedSize(true);

                layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);

                adapter = new ChannelAdapter(getContext(), items, recyclerView);
                recyclerView.setAdapter(adapter);
                adapter.setLoadMoreListener(this);
                adapter.setItemClickListener(this);

                progressView = rootView.findViewById(R.id.zlr__listing_progress);
                errorView = rootView.findViewById(R.id.app__listing_error);
                errorView.setOnClickListener(this);
                countryZoneView = rootView.findViewById(R.id.app__country_zone);
                countryZoneView.setOnClickListener(this);
            }

            // Loads when the list is empty: on first creation, after refreshCountry ran while the
            // fragment was not added, or after an earlier first load left nothing.
            if (adapter == null || adapter.getItemCount() < 1)
                new LoadStationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            Logger.log(TAG, "onCreateView", e);
        }
        return rootView;
    }

    private class LoadStationsTask extends AsyncTask<Void, Void, ArrayList<Channel>> {
        /**
         * Snapshot of refreshes, taken when the task is constructed on the main thread.
         * onPostExecute compares it with the current count.
         */
        private final int refresh = refreshes;

        @Override
        protected ArrayList<Channel> doInBackground(Void... params) {
            try {
                ChannelRepository channelRepository = ChannelRepository.getInstance(getActivity());

                if (AppGlobals.primaryConfig == null) {
                    String pkg = getContext().getPackageName();
                    // For the app's own package, the country whose code matches the stored
                    // localize code is chosen. Any other package uses the first code mapped to its
                    // package name in CountryCodes.
                    if (pkg.equals("com.garvenex.radio")) {
                        ArrayList<Country> countries = CountryRepository.getInstance(getActivity()).getCountries();
                        // A null result here skips the fetch, and onPostExecute then decides what
                        // to show from the stored country alone.
                        if (countries == null) return null;
                        CodeName localize = LocalizeRepository.getInstance(getActivity()).getLocalize();
                        if (localize == null) return null;

                        for (Country c : countries) {
                            if (c.code.equals(localize.code)) {
                                AppGlobals.primaryConfig = c;
                                // The match is persisted because onPostExecute reads the country
                                // back from LocalizeRepository rather than from this task.
                                LocalizeRepository.getInstance(getActivity()).setCountry(AppGlobals.primaryConfig);
                                break;
                            }
                        }
                    } else {
                        ArrayList<Country> countries = CountryRepository.getInstance(getActivity()).getCountries();
                        if (countries == null) return null;

                        // Only codes[0] is used. A package with no entry or an empty array leaves
                        // the country unset.
                        String[] codes = CountryCodes.countryCodes.get(pkg);
                        if (codes != null && codes.length != 0) {
                            String code = codes[0];

                            for (Country c : countries) {
                                if (c.code.equals(code)) {
                                    AppGlobals.primaryConfig = c;
                                    LocalizeRepository.getInstance(getActivity()).setCountry(AppGlobals.primaryConfig);
                                    break;
                                }
                            }
                        }
                    }
                    return channelRepository.getCountry(AppGlobals.primaryConfig.code, page);
                } else {
                    /*check secondaryConfig*/
                    if (AppGlobals.secondaryConfig != null)
                        return channelRepository.getState(AppGlobals.primaryConfig.code, AppGlobals.secondaryConfig.id, page);
                    else
                        return channelRepository.getCountry(AppGlobals.primaryConfig.code, page);
                }
            } catch (Exception e) {
                Logger.log(TAG, "doInBackground", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Channel> results) {
            try {
                // A task started before the latest refreshCountry is discarded here.
                if (refresh != refreshes) return;
                // The persisted country overrides the global, so the screen follows the stored
                // selection.
                AppGlobals.primaryConfig = LocalizeRepository.getInstance(getActivity()).getCountry();
                if (AppGlobals.primaryConfig != null) {
                    countryZoneView.setVisibility(View.GONE);
                    HomeFragment.instance.loadCountryFlag(AppGlobals.primaryConfig.cover);

                    if (AppGlobals.primaryConfig.state && HomeFragment.instance != null) {
                        HomeFragment.instance.setTabVisibility(View.VISIBLE);
                    } else HomeFragment.instance.setTabVisibility(View.GONE);

                    // An empty adapter means this was a first-page load. Otherwise it was a
                    // load-more, and the list ends with the loading row.
                    if (adapter.getItemCount() == 0) {
                        if (results == null || results.size() == 0) {
                            progressView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                        } else {
                            // The page advances only on a non-empty result, so a retry after an
                            // empty or failed load asks for the same page.
                            page++;
                            progressView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.GONE);

                            items.addAll(results);
                            adapter.notifyDataSetChanged();
                            adapter.resetLoading();
                        }
                    } else {
                        if (results == null || results.size() == 0) {
                            // Removes the loading row added by onDone. After the removal
                            // items.size() equals that row's old index: for example, 21 entries
                            // shrink to 20, and position 20 is reported removed.
                            items.remove(items.size() - 1);
                            adapter.notifyItemRemoved(items.size());
                        } else {
                            page++;
                            items.remove(items.size() - 1);
                            adapter.notifyItemRemoved(items.size());

                            // The first new position. For example, with 20 items and 10 results
                            // the range 20..29 is reported as inserted.
                            int index = items.size();
                            items.addAll(results);
                            adapter.notifyItemRangeInserted(index, results.size());
                            adapter.resetLoading();
                        }
                    }
                } else {//if primary == null
                    // When no country could be resolved, the app's own package shows the country
                    // picker so the user can choose one, and other packages show the error view.
                    String pkg = getContext().getPackageName();
                    if (pkg.equals("com.garvenex.radio")) {
                        progressView.setVisibility(View.GONE);
                        countryZoneView.setVisibility(View.VISIBLE);
                        HomeFragment.instance.setTabVisibility(View.GONE);
                    } else {
                        progressView.setVisibility(View.GONE);
                        countryZoneView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                Logger.log(TAG, "onPostExecute", e);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                HomeFragment.instance.setTabVisibility(View.GONE);
                if (adapter == null || adapter.getItemCount() == 0) {
                    progressView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.log(TAG, "onPreExecute", e);
            }
        }
    }
}
