/*
 * Shows a scrollable list of countries loaded in the background from CountryRepository, and lets
 * the user narrow it by a case-insensitive match on the name. The SOURCE argument picks the mode.
 * With no value, the fragment is a top-level screen: it hides its own toolbar, filters through an
 * action-bar field that handleMenuFilter toggles, and opens a LocalizeFragment for a tapped
 * country. With "LOCAL", it shows its toolbar and an inline search box, and a tap pops the back
 * stack and reports the country to the OnCountrySelectedListener. The countries field holds the
 * full loaded list; FilterTask pushes separate result lists into the adapter, and refreshAdapter
 * puts the full list back.
 */
package com.garvenex.radio.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.country.CountryRepository;
import com.garvenex.radio.format.KeyboardUtils;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.model.Country;
import com.garvenex.radio.ui.adapter.CountryAdapter;

import java.util.ArrayList;

public class CountryListFragment extends Fragment implements View.OnClickListener, ProgressListener {
    private static final String TAG = CountryListFragment.class.getSimpleName();

    /**
     * Set from the SOURCE argument in onCreateView: null or empty for the top-level screen,
     * "LOCAL" for the picker. With any other value neither branch of onProgress runs, so a tap
     * does nothing.
     */
    private String source = null;
    /**
     * Kept across view recreation so onCreateView inflates and wires the views only once per
     * fragment instance.
     */
    private View rootView = null;
    private RecyclerView recyclerView;
    private CountryAdapter adapter;
    private LinearLayoutManager layoutManager;

    private View progressView = null;
    private View errorView = null;

    private AppCompatActivity activity = null;
    private Toolbar toolbar = null;

    /**
     * True while a filter is in effect. handleMenuFilter and hideMenuFilter toggle it in top-level
     * mode; in LOCAL mode it follows whether the search box holds text. onClick reads it to decide
     * whether a retry reloads the list or reruns the filter.
     */
    private boolean filterActive = false;
    private EditText filterEdit = null;
    /**
     * Latest keyword, written by both text watchers just before performFilter runs; null or empty
     * means show the whole list.
     */
    private String filterText = null;
    private CountryListFragment.FilterTask filterTask = null;

    private EditText searchEdit = null;
    private OnCountrySelectedListener countryListener = null;

    /**
     * Full loaded list. This same object is handed to the adapter in onCreateView, and LoadTask
     * refills it in place, so it is never reassigned.
     */
    private ArrayList<Country> countries = new ArrayList<Country>();

    public CountryListFragment() {
    }

    /**
     * Puts the unfiltered list back after a filter is cleared or closed, and hides the error view
     * that an empty filter result may have shown; the progress view is left as it is.
     */
    private void refreshAdapter() {
        try {
            adapter.updateData(countries);
            adapter.notifyDataSetChanged();
            adapter.resetLoading();
            recyclerView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
        catch (Exception e) {
            Logger.error(TAG, "refreshAdapter", e);
        }
    }

    /**
     * Keeps one filter search in flight: a task still running is cancelled first, and AsyncTask
     * then skips its onPostExecute, so a stale result from an earlier keystroke is not shown. An
     * empty keyword skips the task and restores the full list directly, because FilterTask returns
     * null for it and would show the error view.
     */
    private void performFilter() {
        try {
            if (filterTask != null && filterTask.getStatus() ==
                    AsyncTask.Status.RUNNING) {
                filterTask.cancel(true);
            }

            if (filterText != null && filterText.length() != 0) {
                filterTask = new CountryListFragment.FilterTask();
                filterTask.execute(filterText);
            }
            else {
                refreshAdapter();
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "performFilter", e);
        }
    }

    /**
     * Receives a row position from the adapter, which has this fragment as its item click
     * listener, and looks that country up in the adapter. A position with no country does nothing.
     */
    @Override
    public void onProgress(int position) {
        try {
            Country country = adapter.getItem(position);
            if (country != null) {
                // The keyboard is hidden before navigating away, because either branch leaves this
                // screen.
                KeyboardUtils.hideKeyboard(getActivity());

                // Top-level mode passes the country as its JSON text under "COUNTRY", with SOURCE
                // set to "COUNTRY" so that LocalizeFragment parses it.
                if (source == null || source.length() == 0) {
                    // Start localize fragment
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                    Bundle args = new Bundle();
                    args.putString("SOURCE", "COUNTRY");
                    args.putString("COUNTRY", country.toJson().toString());

                    LocalizeFragment fragment = new LocalizeFragment();
                    fragment.setArguments(args);

                    ft.setCustomAnimations(R.anim.h_fragment_enter,
                            R.anim.h_fragment_exit,
                            R.anim.h_fragment_pop_enter,
                            R.anim.h_fragment_pop_exit);
                    // add rather than replace keeps this list beneath the new screen, and the
                    // "COUNTRY" back-stack entry lets Back return to it.
                    ft.add(R.id.app__main_fragment, fragment, fragment.getClass().getSimpleName());
                    ft.addToBackStack("COUNTRY");
                    ft.commit();
                }
                else if (source.equals("LOCAL")){
                    // popBackStack is asynchronous, so the listener below is called before the pop
                    // has been carried out.
                    activity.getSupportFragmentManager().popBackStack();

                    if (countryListener != null) {
                        countryListener.onSelected(country);
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "onProgress", e);
        }
    }

    /**
     * Closes the action-bar filter only if it is open, restoring the title, the full list and the
     * filter icon. Unlike handleMenuFilter it never opens the filter, so callers can use it to
     * make sure the filter is gone.
     */
    public void hideMenuFilter(MenuItem item) {
        try {
            if (filterActive) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);

                KeyboardUtils.hideKeyboard(getActivity());
                refreshAdapter();
                item.setIcon(this.getResources().getDrawable(R.drawable.app__ic_filter));
                filterActive = false;
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "hideMenuFilter", e);
        }
    }

    /**
     * Toggles the action-bar filter and swaps the menu icon between filter and close. Opening puts
     * an inflated filter bar in place of the title, and every keystroke there runs performFilter.
     * Closing brings the title and the full list back.
     */
    public void handleMenuFilter(MenuItem item) {
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (filterActive) {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);

                KeyboardUtils.hideKeyboard(getActivity());
                refreshAdapter();
                item.setIcon(this.getResources().getDrawable(R.drawable.app__ic_filter));
                filterActive = false;
            }
            else {
                actionBar.setDisplayShowCustomEnabled(true);

                LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new bar and a new text watcher are created each time the filter opens, so the
                // field starts empty each time.
                View view = mInflater.inflate(R.layout.app__layout_filter_bar, null);

                ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                actionBar.setCustomView(view, params);
                actionBar.setDisplayShowTitleEnabled(false);

                filterEdit = (EditText) actionBar.getCustomView().findViewById(R.id.app__action_filter);
                filterEdit.setHint(R.string.app__filter_hint_country);

                filterEdit.requestFocus();
                filterEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        try {
                            filterText = s.toString();
                            performFilter();
                        }
                        catch (Exception e) {
                            Logger.error(TAG, "onTextChanged", e);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // Force open keyboard
                KeyboardUtils.showKeyboard(getActivity(), filterEdit);
                item.setIcon(this.getResources().getDrawable(R.drawable.app__ic_action_close));
                filterActive = true;
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "handleMenuFilter", e);
        }
    }

    public void setCountryListener(OnCountrySelectedListener listener) {
        this.countryListener = listener;
    }

    /**
     * Only the error view is handled here, as a retry: with no filter active it reloads the
     * countries, and with one active it reruns the current filter.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.app__listing_error) {
                if (!filterActive) {
                    new CountryListFragment.LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    performFilter();
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    /**
     * Every call, including a return from the back stack, starts a load when the adapter has no
     * items, even though the views are built only on the first call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_recycle, null);

                activity = (AppCompatActivity) getActivity();
                toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
                toolbar.setNavigationIcon(R.drawable.app__ic_action_close);

                // Reset before the arguments are read, so a fragment with no arguments falls into
                // top-level mode.
                source = null;
                if (getArguments() != null) {
                    source = getArguments().getString("SOURCE");
                }

                searchEdit = (EditText) rootView.findViewById(R.id.app__filter_view);
                if (source == null || source.length() == 0) {
                    //Get rid of toolbar
                    toolbar.setVisibility(View.GONE);
                    searchEdit.setVisibility(View.GONE);
                    // The options menu is enabled only in top-level mode, where the filter lives
                    // in the action bar.
                    setHasOptionsMenu(true);
                }
                else if (source.equals("LOCAL")){
                    toolbar.setVisibility(View.VISIBLE);

                    searchEdit.setVisibility(View.VISIBLE);
                    searchEdit.setHint(R.string.app__filter_hint_country);
                    searchEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            try {
                                filterText = s.toString();
                                // In picker mode filterActive follows the box: deleting the last
                                // character sets it false, and performFilter then restores the
                                // full list.
                                filterActive = filterText.length() != 0;
                                performFilter();
                            }
                            catch (Exception e) {
                                Logger.error(TAG, "onTextChanged", e);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }

                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.getSupportFragmentManager().popBackStackImmediate();
                    }
                });

                recyclerView = (RecyclerView) rootView.findViewById(R.id.zlr__listing_recycle);
                recyclerView.setHasFixedSize(true);

                // use a linear layout manager
                layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);

                // Specify an adapter
                adapter = new CountryAdapter(getContext(), countries, recyclerView);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(this);

                // Controls
                progressView = rootView.findViewById(R.id.zlr__listing_progress);
                errorView = rootView.findViewById(R.id.app__listing_error);
                errorView.setOnClickListener(this);
            }

            // Data
            if (adapter == null || adapter.getItemCount() < 1) {
                // A list that already has items is not reloaded when the view is shown again.
                new CountryListFragment.LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "onCreateView", e);
        }

        return rootView;
    }

    /**
     * Receives the chosen country in LOCAL mode; it must be set through setCountryListener before
     * the user taps a row.
     */
    public interface OnCountrySelectedListener {
        void onSelected(Country item);
    }

    /**
     * Runs the name search off the UI thread over its own snapshot of the list, then swaps the
     * adapter's data on the UI thread.
     */
    private class FilterTask extends AsyncTask<String, Void, ArrayList<Country>> {
        /** Copied on the UI thread, where LoadTask refills countries. */
        private final ArrayList<Country> all = new ArrayList<Country>(countries);

        /**
         * Returns null for a missing or empty keyword, otherwise the matches in list order. Both
         * sides are lowercased, so "ger" matches both "Germany" and "Algeria". An exception
         * mid-loop is logged and the matches found so far are returned.
         */
        protected ArrayList<Country> filterCountries(String ... parameters) {
            ArrayList<Country> items = null;

            try {
                if (parameters == null ||
                        parameters.length == 0 ||
                        parameters[0] == null ||
                        parameters[0].length() == 0) {
                    return null;
                }

                String keyword = parameters[0];
                items = new ArrayList<Country>();

                if (countries != null) {
                    for (Country item : all) {
                        if (item.name.toLowerCase().contains(keyword.toLowerCase())) {
                            items.add(item);
                        }
                    }
                }
            }
            catch (Exception e) {
                Logger.error(TAG, "filterCountries", e);
            }

            return items;
        }

        /**
         * A null or empty result hides the list and shows the error view, which then works as a
         * retry button. A non-empty result replaces the adapter's data without touching countries,
         * so refreshAdapter can later bring the full list back.
         */
        protected void showFilterResults(ArrayList<Country> result) {
            super.onPostExecute(result);

            try {
                if (result == null || result.size() == 0) {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);

                    adapter.updateData(result);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                }
            } catch (Exception e) {
                Logger.error(TAG, "showFilterResults", e);
            }
        }

        @Override
        protected ArrayList<Country> doInBackground(String... parameters) {
            return filterCountries(parameters);
        }

        @Override
        protected void onPostExecute(ArrayList<Country> result) {
            showFilterResults(result);
        }
    }

    /**
     * Reads all countries from CountryRepository on a pool thread and copies them into countries
     * on the UI thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, ArrayList<Country>> {
        /**
         * A repository exception is logged and gives null, which showCountries treats like an
         * empty list.
         */
        protected ArrayList<Country> loadCountries(Void ... parameters) {
            ArrayList<Country> items = null;

            try {
                items = CountryRepository.getInstance(getActivity()).getCountries();
            }
            catch (Exception e) {
                Logger.error(TAG, "loadCountries", e);
            }

            return items;
        }

        protected void showCountries(ArrayList<Country> result) {
            try {
                if (result == null || result.size() == 0) {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);

                    // The list is refilled in place rather than replaced, so it stays the same
                    // object that the adapter was given and that FilterTask copies.
                    countries.clear();
                    countries.addAll(result);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                }
            } catch (Exception e) {
                Logger.error(TAG, "showCountries", e);
            }
        }

        @Override
        protected ArrayList<Country> doInBackground(Void... parameters) {
            return loadCountries(parameters);
        }

        @Override
        protected void onPostExecute(ArrayList<Country> result) {
            showCountries(result);
        }

        /**
         * The spinner replaces the list only while the adapter is empty; a reload over existing
         * rows keeps them visible until the result arrives.
         */
        @Override
        protected void onPreExecute() {
            try {
                if (adapter == null || adapter.getItemCount() == 0) {
                    progressView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                Logger.error(TAG, "onPreExecute", e);
            }
        }
    }
}
