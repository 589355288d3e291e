/*
 * Shows a paged list of channels for one source, the top list, a country, a state within a country
 * or a genre, chosen by the fragment arguments. onCreateView builds the views once, parses the
 * arguments on each call and, after a half-second delay, starts a PageLoadTask if the list is
 * still empty. Each PageLoadTask fetches the page numbered by the page field from
 * ChannelRepository on a background thread and, back on the UI thread, fills the empty list or
 * shows the error view, or replaces a trailing loading row with the next page. onDone appends that
 * loading row and starts the next load; onProgress hands a chosen position and the whole items
 * list to MainActivity for playback.
 */
package com.garvenex.radio.ui.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.swipedismisslayout.SwipeDismissLayout;
import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.channelcache.ChannelRepository;
import com.garvenex.radio.listener.Callback;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.model.Category;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.model.Country;
import com.garvenex.radio.model.Tag;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.ui.adapter.ChannelAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ListingFragment extends Fragment implements View.OnClickListener, Callback, ProgressListener {
    private static final String TAG = ListingFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    private LinearLayoutManager layoutManager;

    private String source = null;
    private Country country = null;
    private Tag state = null;
    private Category genre = null;

    private View rootView = null;
    private View progressView = null;
    private View errorView = null;
    private AppCompatActivity activity = null;
    private Toolbar toolbar = null;

    /**
     * Zero-based number of the next page to fetch; it advances only when a fetch returns at least
     * one channel, so an empty or failed page is asked for again next time.
     */
    private int page = 0;
    /**
     * Passed to the adapter when it is built; each change here is followed by a matching adapter
     * notify call, and a null entry marks the loading row.
     */
    private ArrayList<Channel> items = new ArrayList<>();

    private boolean swipeEnabled = false;
    private SwipeDismissLayout swipeLayout = null;

    /** The fragment manager's, when it restores a listing; swipe-to-dismiss stays off. */
    public ListingFragment() {
    }

    /**
     * A true value lets a swipe pop this fragment off the activity's back stack, but only on API
     * level 19 or higher, as checked in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public ListingFragment(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public void onDone() {
        try {
            // a null entry stands for the loading row at the end of the list
            items.add(null);
            // The insert notice is posted to the view's message queue rather than sent inside this
            // callback; the index is read when the posted runnable runs.
            recyclerView.post(new Runnable() {
                public void run() {
                    try {
                        adapter.notifyItemInserted(items.size() - 1);
                    } catch (Exception ex) {
                        Logger.error(TAG, "onDone", ex);
                    }
                }
            });
            // The next result always removes the last item first, so each onDone must be matched
            // by exactly one PageLoadTask or a channel row would be removed instead.
            new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            Logger.error(TAG, "onDone", ex);
        }
    }

    @Override
    public void onProgress(int position) {
        try {
            // Null rows, such as the loading row, are ignored.
            if (adapter.getItem(position) != null) {
                ((MainActivity) getActivity()).playChannel(position, items);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "onProgress", ex);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            final int id = view.getId();
            // Tapping the error view retries the same page, because page was not advanced by the
            // fetch that failed.
            if (id == R.id.app__listing_error) {
                new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "onClick", ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Views, adapter and listeners are built once; the argument parsing, first-page check
            // and swipe setting below run on every call.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_recycle, null);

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
            }
            try {
                source = getArguments().getString("SOURCE");
                if (source != null) {
                    // Arguments hold JSON strings: COUNTRY titles the toolbar with the country
                    // name, an added STATE makes it country name, a dash and the state name and
                    // switches the fetch to getState; GENRE titles it with the genre name.
                    if (source.equals("COUNTRY")) {
                        String country = getArguments().getString("COUNTRY");
                        if (country != null) {
                            this.country = Country.fromJson(new JSONObject(country));
                            if (this.country != null) {
                                toolbar.setTitle(this.country.name);
                            }
                        }
                        String state = getArguments().getString("STATE");
                        if (state != null) {
                            this.state = Tag.fromJson(new JSONObject(state));
                            if (this.country != null) {
                                toolbar.setTitle(this.country.name + " - " + this.state.name);
                            }
                        }
                    } else if (source.equals("GENRE")) {
                        String genre = getArguments().getString("GENRE");
                        if (genre != null) {
                            this.genre = Category.fromJson(new JSONObject(genre));
                            if (this.genre != null) {
                                toolbar.setTitle(this.genre.name);
                            }
                        }
                    }
                }
                // A missing TOOLBAR key reads as false, so the toolbar is hidden unless the
                // arguments set it to true.
                if (!getArguments().getBoolean("TOOLBAR")) {
                    toolbar.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Only logged: the view is still returned and the delayed load still runs; with
                // source unset the load returns null and the error view is shown.
                Logger.error(TAG, "onCreateView", ex);
            }

            // load the first page unless the list already has content
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adapter == null || adapter.getItemCount() < 1) {
                            new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (Exception ex) {
                        Logger.error(TAG, "onCreateView", ex);
                    }
                }
            }, 500);

            // Swipe-to-dismiss needs both the constructor flag and API level 19 or higher;
            // otherwise it is switched off.
            if (swipeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                swipeLayout.setEnableSwipe(true);
            } else {
                swipeLayout.setEnableSwipe(false);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "onCreateView", ex);
        }
        return rootView;
    }

    private class PageLoadTask extends AsyncTask<Void, Integer, ArrayList<Channel>> {
        @Override
        protected ArrayList<Channel> doInBackground(Void... params) {
            try {
                if (source != null && source.length() != 0) {
                    ChannelRepository repository = ChannelRepository.getInstance(getActivity());
                    if (source.equals("COUNTRY") && country != null) {
                        if (state == null) {
                            return repository.getCountry(country.code, page);
                        }
                        return repository.getState(country.code, state.id, page);
                    } else if (source.equals("GENRE") && genre != null) {
                        return repository.getGenre(genre.id, page);
                    } else if (source.equals("TOP")) {
                        return repository.getTop(page);
                    }
                }
            } catch (Exception ex) {
                Logger.error(TAG, "doInBackground", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Channel> results) {
            try {
                // An empty adapter means this was the first page: show the list, or the error view
                // if nothing came back.
                if (adapter.getItemCount() == 0) {
                    if (results == null || results.size() == 0) {
                        progressView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        page++;
                        progressView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        items.addAll(results);
                        adapter.notifyDataSetChanged();
                        // Called after each page that delivered channels, first or later.
                        adapter.resetLoading();
                    }
                } else {
                    // drop the loading row before appending the next page
                    if (results == null || results.size() == 0) {
                        // The loading row is the last item; it is removed before notifying, so the
                        // notice uses the old last index. Example: 21 items with the loading row
                        // at 20 become 20, and notifyItemRemoved(20) is sent.
                        items.remove(items.size() - 1);
                        adapter.notifyItemRemoved(items.size());
                    } else {
                        page++;
                        items.remove(items.size() - 1);
                        adapter.notifyItemRemoved(items.size());
                        // Example: 20 channels plus the loading row; after removal start is 20,
                        // and a page of 10 is reported as inserted at positions 20 to 29.
                        int start = items.size();
                        items.addAll(results);
                        adapter.notifyItemRangeInserted(start, results.size());
                        adapter.resetLoading();
                    }
                }
            } catch (Exception ex) {
                Logger.error(TAG, "onPostExecute", ex);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // The full-screen progress view shows only while the list is empty; later pages
                // rely on the loading row instead.
                if (adapter == null || adapter.getItemCount() == 0) {
                    progressView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Logger.error(TAG, "onPreExecute", ex);
            }
        }
    }
}
