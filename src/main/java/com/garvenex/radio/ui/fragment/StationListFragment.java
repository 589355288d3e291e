/*
 * Lists every channel from ChannelRepository in a RecyclerView and starts playback through
 * MainActivity when a row is tapped. LoadTask shows a spinner while the list is empty, reads the
 * repository on a pool thread, then refills the stations list on the UI thread. If nothing comes
 * back it shows the error view, and a tap on that view retries. The repository's dirty flag drives
 * later reloads: reloadIfSelected reloads only when the flag is set, and removing a favourite
 * through the adapter calls it.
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
import com.garvenex.radio.R;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.ui.adapter.ChannelAdapter;

import java.util.ArrayList;

public class StationListFragment extends Fragment implements View.OnClickListener, ProgressListener {
    private static final String TAG = StationListFragment.class.getSimpleName();

    private RecyclerView recyclerView = null;
    private ChannelAdapter adapter = null;
    private LinearLayoutManager layoutManager = null;

    private View rootView = null;
    private View progressView = null;
    private View errorView = null;

    /**
     * Backing list, handed both to the adapter and to playChannel; LoadTask refills this same
     * object instead of replacing it.
     */
    private ArrayList<Channel> stations = new ArrayList<Channel>();

    public StationListFragment() {
    }

    /**
     * Does nothing before the view exists or while the repository is not dirty. The flag is
     * cleared before the load starts, so a second call does not start another load unless the
     * repository is marked dirty again.
     */
    public void reloadIfSelected() {
        try {
            if (rootView != null) {
                if (ChannelRepository.getInstance(getActivity()).isDirty()) {
                    ChannelRepository.getInstance(getActivity()).clearDirty();
                    new StationListFragment.LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "reloadIfSelected", e);
        }
    }

    /**
     * Passes the tapped position and the whole stations list to MainActivity.playChannel, so the
     * position must index into stations. If the host activity is not a MainActivity, the cast
     * throws and the exception is logged.
     */
    @Override
    public void onProgress(int position) {
        try {
            Channel station = adapter.getItem(position);
            if (station != null) {
                MainActivity activity = (MainActivity) getActivity();
                activity.playChannel(position, stations);
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "onProgress", e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // The error view acts as a retry button for the load.
            if (v.getId() == R.id.app__listing_error) {
                new StationListFragment.LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Views are built once per fragment instance; a later call reuses the cached rootView
            // and reloads only if the adapter is empty.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_recycle, null);

                // This screen never shows the shared layout's toolbar.
                rootView.findViewById(R.id.toolbar).setVisibility(View.GONE);

                recyclerView = (RecyclerView) rootView.findViewById(R.id.zlr__listing_recycle);
                recyclerView.setHasFixedSize(true);

                // use a linear layout manager
                layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);

                // Specify an adapter
                adapter = new ChannelAdapter(getContext(), stations, recyclerView);
                recyclerView.setAdapter(adapter);
                adapter.setItemClickListener(this);
                // Runs the base listener's onRemoveFavourite first, then reloadIfSelected, which
                // reloads only if the repository has been marked dirty.
                adapter.setFavouriteListener(new ChannelAdapter.FavouriteListener() {
                    @Override
                    public void onRemoveFavourite(Channel station) {
                        super.onRemoveFavourite(station);

                        reloadIfSelected();
                    }
                });

                // Controls
                progressView = rootView.findViewById(R.id.zlr__listing_progress);
                errorView = rootView.findViewById(R.id.app__listing_error);
                errorView.setOnClickListener(this);
            }

            // Data
            if (adapter == null || adapter.getItemCount() < 1) {
                new StationListFragment.LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "onCreateView", e);
        }

        return rootView;
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<Channel>> {
        /**
         * A repository exception is logged and gives null, which showChannels handles like an
         * empty result.
         */
        protected ArrayList<Channel> loadChannels(Void ... parameters) {
            ArrayList<Channel> items = null;

            try {
                items = ChannelRepository.getInstance(getActivity()).getAllChannels();
            }
            catch (Exception e) {
                Logger.error(TAG, "loadChannels", e);
            }

            return items;
        }

        protected void showChannels(ArrayList<Channel> result) {
            try {
                // Null or empty hides the list and shows the error view; otherwise stations is
                // cleared and refilled, and the adapter is told its data changed.
                if (result == null || result.size() == 0) {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
                else {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);

                    stations.clear();
                    stations.addAll(result);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                }
            }
            catch (Exception e) {
                Logger.error(TAG, "showChannels", e);
            }
        }

        @Override
        protected ArrayList<Channel> doInBackground(Void... parameters) {
            return loadChannels(parameters);
        }

        @Override
        protected void onPostExecute(ArrayList<Channel> result) {
            showChannels(result);
        }

        @Override
        protected void onPreExecute() {
            try {
                // The spinner replaces the list only while the adapter is empty, so a reload after
                // a favourite is removed keeps the current rows on screen until the new result
                // arrives.
                if (adapter == null || adapter.getItemCount() == 0) {
                    progressView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                Logger.error(TAG, "onPreExecute", e);
            }
        }
    }
}
