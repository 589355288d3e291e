/*
 * Lists the states of one country and opens a ListingFragment for the tapped state. The country
 * comes from the arguments, from AppGlobals.primaryConfig when there are none, or later from
 * setCountry. A LoadTask, started by setCountry and by onCreateView when the list is empty,
 * fetches states from StateRepository in the background and refills the shared states list. A
 * filter bar in the action bar sends each keystroke to performFilter, which runs a FilterTask over
 * a snapshot of states and gives the matches to the adapter; resetList gives the full list back.
 * Tapping the error view retries the load.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

import com.common.log.Logger;
import com.garvenex.radio.AppGlobals;
import com.garvenex.radio.R;
import com.garvenex.radio.format.KeyboardUtils;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.model.Country;
import com.garvenex.radio.model.Tag;
import com.garvenex.radio.state.StateRepository;
import com.garvenex.radio.ui.adapter.StateAdapter;

@SuppressWarnings("FieldCanBeLocal")
public class StateListFragment extends Fragment implements View.OnClickListener, ProgressListener {
    private static final String TAG = StateListFragment.class.getSimpleName();
    private StateAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View rootView = null;
    private View progressView = null;
    private View errorView = null;
    /**
     * True while the filter bar replaces the action bar title; toggleFilter and hideMenuFilter
     * flip it.
     */
    private boolean filterShown = false;
    private EditText filterEdit = null;
    private String filterText = null;
    /**
     * The latest filter run, kept so that performFilter can cancel it when the next keystroke
     * arrives.
     */
    private FilterTask filterTask = null;
    /**
     * Full state list for the current country. The adapter gets it at creation and again in
     * resetList, and LoadTask refills it in place rather than reassigning it.
     */
    private ArrayList<Tag> states = new ArrayList<>();
    private Country country = null;


    /**
     * A null country is ignored. The adapter must already exist from onCreateView; otherwise the
     * dereference throws, the catch logs it, and no load starts.
     */
    public void setCountry(Country country) {
        if (country != null) try {
            this.country = country;
            // Emptying the list at once also makes a LoadTask still running for the previous
            // country drop its result, because its from field no longer matches.
            if (states != null) states.clear();
            this.adapter.notifyDataSetChanged();
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Logger.log(TAG, "setCountry", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The root view is built once and reused when the view is recreated, for example on
            // returning from the back stack, so the adapter and listeners are not set up twice;
            // the arguments below are read on every call.
            if (this.rootView == null) {
                this.rootView = inflater.inflate(R.layout.app__fragment_recycle, null);
                this.rootView.findViewById(R.id.toolbar).setVisibility(View.GONE);
                this.recyclerView = (RecyclerView) rootView.findViewById(R.id.zlr__listing_recycle);
                this.recyclerView.setHasFixedSize(true);
                this.layoutManager = new LinearLayoutManager(getContext());
                this.recyclerView.setLayoutManager(this.layoutManager);
                this.adapter = new StateAdapter(getContext(), this.states, this.recyclerView);
                this.recyclerView.setAdapter(this.adapter);
                // Row taps arrive through ProgressListener.onProgress with the adapter position.
                this.adapter.setOnItemClickListener(this);
                this.progressView = this.rootView.findViewById(R.id.zlr__listing_progress);
                this.errorView = this.rootView.findViewById(R.id.app__listing_error);
                // The error view doubles as a retry button, handled in onClick.
                this.errorView.setOnClickListener(this);
            }
            try {
                // The country comes from the arguments when given, otherwise from the app defaults
                if (this.getArguments() != null) {
                    String source = this.getArguments().getString("SOURCE");
                    // Only SOURCE "COUNTRY" sets the country; any other source leaves it as it
                    // was. With a null country, LoadTask returns null and the error view appears.
                    if (source != null && source.equals("COUNTRY")) {
                        String countryString = this.getArguments().getString("COUNTRY");
                        // Bad JSON is caught by the inner catch, and loading is still attempted
                        // below.
                        country = Country.fromJson(new JSONObject(countryString));
                    }


                } else {
                    // The options menu, which hosts the filter, and the default country apply only
                    // when the fragment has no arguments.
                    this.setHasOptionsMenu(true);
                    this.country = AppGlobals.primaryConfig;
                }

            } catch (Exception ex) {
                Logger.log(TAG, "onCreateView", ex);
            }
            // A view recreated with items already in the adapter does not reload.
            if (this.adapter == null || this.adapter.getItemCount() < 1) {
                new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Logger.log(TAG, "onCreateView", e);
        }
        return this.rootView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        try {
            // Only the error view triggers a reload.
            if (view.getId() == R.id.app__listing_error) {
                new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Logger.log(TAG, "onClick", e);
        }
    }

    @Override
    public void onProgress(int position) {
        try {
            // A null item for the position is skipped without navigating.
            Tag tag = adapter.getItem(position);
            if (tag != null) {
                KeyboardUtils.hideKeyboard(getActivity());
                android.support.v4.app.FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
                Bundle param = new Bundle();
                param.putString("SOURCE", "COUNTRY");
                param.putBoolean("TOOLBAR", true);
                // Country and state travel as JSON strings under the same key names this
                // fragment's onCreateView reads. A null country throws here, so the catch logs it
                // and nothing is committed.
                param.putString("COUNTRY", this.country.toJson().toString());
                param.putString("STATE", tag.toJson().toString());
                ListingFragment fragment = new ListingFragment(true);
                fragment.setArguments(param);
                transaction.setCustomAnimations(R.anim.h_fragment_enter, R.anim.h_fragment_exit, R.anim.h_fragment_pop_enter, R.anim.h_fragment_pop_exit);
                // add keeps this fragment in the container under the new one, and the "STATE" back
                // stack entry lets Back pop it.
                transaction.add(R.id.app__main_fragment, fragment, fragment.getClass().getSimpleName());
                transaction.addToBackStack("STATE");
                transaction.commit();
            }
        } catch (Exception e) {
            Logger.log(TAG, "onProgress", e);
        }
    }

    /**
     * Each opening inflates a fresh filter bar and attaches a new TextWatcher; closing restores
     * the title and the full list.
     */
    public void toggleFilter(MenuItem item) {
        try {
            ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
            if (!this.filterShown) {
                actionBar.setDisplayShowCustomEnabled(true);
                View view = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app__layout_filter_bar, null);
                actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
                actionBar.setDisplayShowTitleEnabled(false);
                this.filterEdit = (EditText) actionBar.getCustomView().findViewById(R.id.app__action_filter);
                this.filterEdit.setHint(R.string.app__filter_hint_state);
                this.filterEdit.requestFocus();
                this.filterEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every text change stores the text and refilters at once; there is no
                        // delay between keystrokes.
                        try {
                            filterText = s.toString();
                            performFilter();
                        } catch (Exception e) {
                            Logger.log(TAG, "onTextChanged", e);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                KeyboardUtils.showKeyboard(getActivity(), this.filterEdit);
                item.setIcon(this.getResources().getDrawable(R.drawable.app__ic_action_close));
                this.filterShown = true;
            } else {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                KeyboardUtils.hideKeyboard(getActivity());
                this.resetList();
                item.setIcon(this.getResources().getDrawable(R.drawable.app__ic_filter));
                this.filterShown = false;
            }
        } catch (Exception e) {
            Logger.log(TAG, "toggleFilter", e);
        }
    }

    /**
     * Does the same as the closing branch of toggleFilter, but only when the bar is shown, so
     * callers can invoke it whatever the filter's state.
     */
    public void hideMenuFilter(MenuItem item) {
        try {
            if (this.filterShown) {
                ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                KeyboardUtils.hideKeyboard(getActivity());
                this.resetList();
                item.setIcon(this.getResources().getDrawable(R.drawable.app__ic_filter));
                this.filterShown = false;
            }
        } catch (Exception e) {
            Logger.log(TAG, "hideMenuFilter", e);
        }
    }

    private void performFilter() {
        try {
            // A cancelled AsyncTask does not run onPostExecute, so an older, slower query cannot
            // overwrite newer results.
            if (this.filterTask != null && this.filterTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.filterTask.cancel(true);
            }
            // Empty text shows the full list instead of running a filter that would match nothing.
            if (this.filterText == null || this.filterText.length() == 0) {
                this.resetList();
            } else {
                this.filterTask = new FilterTask();
                this.filterTask.execute(this.filterText);
            }
        } catch (Exception e) {
            Logger.log(TAG, "performFilter", e);
        }
    }

    @SuppressWarnings("deprecation")
    private void resetList() {
        try {
            // Points the adapter back at the unfiltered list and hides an error view left by an
            // empty filter result.
            this.adapter.setStates(this.states);
            this.adapter.notifyDataSetChanged();
            this.adapter.resetLoadingMore();
            this.recyclerView.setVisibility(View.VISIBLE);
            this.errorView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.log(TAG, "resetList", e);
        }
    }

    //region CLASSES
    @SuppressWarnings("deprecation")
    private class LoadTask extends AsyncTask<Void, Void, ArrayList<Tag>> {
        /** The country this load is for; once the list is for another, its result is dropped. */
        private final Country from = country;

        @Override
        protected ArrayList<Tag> doInBackground(Void... voids) {
            try {
                if (from != null) {
                    // Returns null when there is no country or the lookup throws, and
                    // onPostExecute then shows the error view.
                    return StateRepository.getInstance(getActivity()).getStates(from.code);
                }
            } catch (Exception e) {
                Logger.log(TAG, "doInBackground", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Tag> items) {
            try {
                // Identity check against the current country. If setCountry switched from country
                // A to B while A's load ran, A's result is discarded here.
                if (from != country) return;
                // An empty result is handled like a failure, showing the error view that the user
                // can tap to retry.
                if (items != null && items.size() != 0) {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    states.clear();
                    states.addAll(items);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoadingMore();
                } else {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Logger.log(TAG, "onPostExecute", e);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // The progress view appears only when nothing is listed, so a reload keeps
                // existing rows visible.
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

    @SuppressWarnings("deprecation")
    private class FilterTask extends AsyncTask<String, Void, ArrayList<Tag>> {
        /** Copied on the UI thread, where LoadTask refills states. */
        private final ArrayList<Tag> all = new ArrayList<>(states);

        @Override
        protected ArrayList<Tag> doInBackground(String... params) {
            ArrayList<Tag> filtered = null;
            try {
                // Null or empty input returns null, which onPostExecute shows as the error view.
                if (params == null || params.length == 0) return null;
                String search = params[0];
                if (search == null || search.length() == 0) return null;
                filtered = new ArrayList<>();
                if (states != null) {
                    for (Tag tag : all) {
                        // Case-insensitive substring match using the default locale. For example,
                        // "new" matches "New York" and "New Jersey" but not "Nevada".
                        if (tag.name.toLowerCase().contains(search.toLowerCase()))
                            filtered.add(tag);
                    }
                }
            } catch (Exception e) {
                // An exception part-way through returns the matches collected so far.
                Logger.log(TAG, "doInBackground", e);
            }
            return filtered;
        }

        @Override
        protected void onPostExecute(ArrayList<Tag> items) {
            super.onPostExecute(items);
            try {
                // No match shows the error view, and tapping it starts a LoadTask rather than
                // clearing the filter.
                if (items == null || items.size() == 0) {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    // Only the adapter receives the filtered list; states stays whole, so
                    // resetList can restore it.
                    adapter.setStates(items);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoadingMore();
                }
            } catch (Exception e) {
                Logger.log(TAG, "onPostExecute", e);
            }

        }
    }


    //endregion
}
