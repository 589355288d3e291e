/*
 * Shows the recently played channels in a list and starts playback when one is tapped.
 * ListingLoadTask does the loading. Its onPreExecute shows the progress view only while the list
 * is empty, doInBackground asks RecentChannelManager for its channels, and onPostExecute either
 * copies them into the shared items list or shows the error view. onCreateView builds the views
 * once and keeps them, so every other method relies on it having run first. loadIfSelected checks
 * rootView for exactly that reason. Tapping the error view retries the load.
 */
package com.garvenex.radio.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.recent.RecentChannelManager;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.ui.adapter.ChannelAdapter;

import java.util.ArrayList;

public class RecentFragment extends Fragment implements View.OnClickListener, ProgressListener
{
    private View rootView = null;
    private RecyclerView recycler = null;
    private ChannelAdapter adapter = null;
    private LinearLayoutManager layoutManager = null;
    private View progressView = null;
    private View errorView = null;

    /**
     * The adapter gets this list by reference in onCreateView, and onPostExecute refills it in
     * place before notifying the adapter. Assigning a new list to the field would leave the
     * adapter showing the old one.
     */
    private ArrayList<Channel> items = new ArrayList<>();

    /**
     * Lets the caller refresh the list. It does nothing until onCreateView has built the views and
     * the manager reports ready. reset() runs on the UI thread before the task starts, so
     * getChannels() always follows the reset.
     */
    public void loadIfSelected()
    {
        try
        {
            if(rootView != null && RecentChannelManager.getInstance(getActivity()).isReady())
            {
                RecentChannelManager.getInstance(getActivity()).reset();
                new ListingLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "loadIfSelected", e);
        }
    }

    @Override
    public void onProgress(int position)
    {
        try
        {
            // The adapter calls this when an item is clicked. The position indexes both the
            // adapter and items, and the whole list goes to playChannel together with that index;
            // for example, position 2 plays the third recent channel.
            if(adapter.getItem(position) != null)
            {
                ((MainActivity)getActivity()).playChannel(position, items);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "onProgress", e);
        }
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            // Only the error view is registered with this listener, so a tap here retries the
            // load.
            if(view.getId() == R.id.app__listing_error)
            {
                new ListingLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "onClick", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // The inflated hierarchy is kept in the field, so a later call returns the same views
            // and adapter instead of building new ones.
            if (rootView == null)
            {
                rootView = inflater.inflate(R.layout.app__fragment_recycle, null);
                ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                rootView.findViewById(R.id.toolbar).setVisibility(View.GONE);
                recycler = (RecyclerView) rootView.findViewById(R.id.zlr__listing_recycle);
                recycler.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(getContext());
                recycler.setLayoutManager(layoutManager);
                adapter = new ChannelAdapter(getContext(), items, recycler);
                recycler.setAdapter(adapter);
                adapter.setItemClickListener(this);
                progressView = rootView.findViewById(R.id.zlr__listing_progress);
                errorView = rootView.findViewById(R.id.app__listing_error);
                errorView.setOnClickListener(this);
            }
            // Loads on first creation and again whenever the list is still empty, such as after a
            // failed load. A list that already has items is shown as it stands.
            if(adapter == null || adapter.getItemCount() < 1)
            {
                new ListingLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "onCreateView", e);
        }
        return rootView;
    }


    private class ListingLoadTask extends AsyncTask<Void, Void, ArrayList<Channel>>
    {

        @Override
        protected ArrayList<Channel> doInBackground(Void... params)
        {
            try
            {
                // Any exception makes this return null, which onPostExecute handles the same way
                // as an empty result.
                return RecentChannelManager.getInstance(getActivity()).getChannels();
            }
            catch(Exception e)
            {
                Logger.error(TAG, "doInBackground", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Channel> list)
        {
            try
            {
                // An empty or failed result shows the error view. items is not touched on this
                // path, so channels from an earlier load stay in the adapter while the recycler is
                // hidden.
                if(list == null || list.size() == 0)
                {
                    progressView.setVisibility(View.GONE);
                    recycler.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
                else
                {
                    progressView.setVisibility(View.GONE);
                    recycler.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    // Clearing and refilling the same list keeps the adapter's reference valid.
                    items.clear();
                    items.addAll(list);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                }
            }
            catch(Exception e)
            {
                Logger.error(TAG, "onPostExecute", e);
            }
        }

        @Override
        protected void onPreExecute()
        {
            try
            {
                // When channels are already listed, a reload keeps them visible until the new
                // result arrives rather than switching to the progress view.
                if(adapter == null || adapter.getItemCount() == 0)
                {
                    progressView.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                }
            }
            catch(Exception e)
            {
                Logger.error(TAG, "onPreExecute", e);
            }
        }
    }

    private static final String TAG = RecentFragment.class.getSimpleName();

}
