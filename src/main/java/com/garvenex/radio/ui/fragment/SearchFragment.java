/*
 * Runs a channel search screen with two modes held in mode. TOP_SEARCH lists popular keywords for
 * the user's country, and SEARCH_RESULT lists channels matching the text in searchInput.
 * TopKeywordsTask loads the keywords and switches to TOP_SEARCH. SearchResultTask reads the query
 * on the UI thread in onPreExecute, fetches matches from SearchRepository in the background and
 * fills results. onProgress serves as the click listener for both adapters and uses mode to tell
 * which list a position belongs to: a keyword tap copies the keyword into the input and searches,
 * while a channel tap starts playback.
 */
package com.garvenex.radio.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.c.locale.LocalizeRepository;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.model.Country;
import com.garvenex.radio.search.SearchRepository;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.ui.adapter.ChannelAdapter;
import com.garvenex.radio.ui.adapter.SearchAdapter;

import java.util.ArrayList;

public class SearchFragment extends Fragment implements View.OnClickListener, ProgressListener
{
    private View rootView = null;
    /**
     * Stays null until the first task's onPreExecute runs. onProgress treats null the same as
     * SEARCH_RESULT.
     */
    private SearchMode mode = null;
    private RecyclerView resultRecycler = null;
    private LinearLayoutManager resultLayoutManager = null;
    private LinearLayoutManager keywordLayoutManager = null;
    private SearchAdapter keywordAdapter = null;
    private ChannelAdapter resultAdapter = null;

    private RecyclerView keywordRecycler = null;
    private EditText searchInput = null;
    private TextView captionTitle = null;
    private ImageButton captionClose = null;
    private View progressView = null;
    private View errorView = null;
    private AppCompatActivity activity = null;
    private Toolbar toolbar = null;
    /** The last search started; a newer search or the top keywords cancel it. */
    private SearchResultTask searchTask = null;

    /**
     * Both lists are passed by reference to their adapters in onCreateView, and the tasks refill
     * them in place.
     */
    private ArrayList<Channel> results = new ArrayList<>();
    private ArrayList<String> keywords = new ArrayList<>();

    /**
     * The window token comes from the currently focused view, so nothing happens when no view has
     * focus. activity is set in onCreateView, so a call made before then fails and the exception
     * is only logged.
     */
    public void hideSoftKeyboard()
    {
        try
        {
            View view = activity.getCurrentFocus();
            if (null != view)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch(Exception e)
        {
            Logger.error(TAG, "hideSoftKeyboard", e);
        }
    }

    @Override
    public void onProgress(int position)
    {
        try
        {
            // Both adapters report clicks here, so mode decides whose position this is. In
            // TOP_SEARCH, position 0 is the first keyword; in SEARCH_RESULT, it is the first
            // channel.
            if(mode != null && mode == SearchMode.TOP_SEARCH)
            {
                String keyword = keywordAdapter.getItem(position);
                if(keyword != null && keyword.length() != 0)
                {
                    // The text must be set before the task starts, because
                    // SearchResultTask.onPreExecute takes its query from searchInput.
                    searchInput.setText(keyword);
                    new SearchResultTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else if(resultAdapter.getItem(position) != null)
            {
                ((MainActivity)getActivity()).playChannel(position, results);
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
            int choice = view.getId();
            // The error view retries the search with whatever is in the input now. The caption
            // close button leaves the results by reloading the top keywords.
            if(choice == R.id.app__listing_error)
            {
                new SearchResultTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else if(choice == R.id.app__search_caption_close)
            {
                new TopKeywordsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "onClick", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // The hierarchy is built once and cached, so a recreated view reuses it and does not
            // load the keywords again.
            if (rootView == null)
            {
                rootView = inflater.inflate(R.layout.app__fragment_search, null);
                activity = (AppCompatActivity)getActivity();
                toolbar = (Toolbar) rootView.findViewById(R.id.app__search_toolbar);
                toolbar.setNavigationIcon(R.drawable.app__ic_action_close);
                toolbar.setNavigationOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            // The keyboard is hidden before the immediate pop, so it does not stay
                            // open over the screen underneath.
                            hideSoftKeyboard();
                            activity.getSupportFragmentManager().popBackStackImmediate();
                        }
                        catch(Exception e)
                        {
                            Logger.error(TAG, "onClick", e);
                        }
                    }
                });

                resultRecycler = (RecyclerView) rootView.findViewById(R.id.zlr__listing_recycle);
                resultRecycler.setHasFixedSize(true);
                resultLayoutManager = new LinearLayoutManager(getContext());
                resultRecycler.setLayoutManager(resultLayoutManager);
                resultAdapter = new ChannelAdapter(getContext(), results, resultRecycler);
                resultRecycler.setAdapter(resultAdapter);
                resultAdapter.setItemClickListener(this);

                keywordRecycler = (RecyclerView) rootView.findViewById(R.id.app__search_top_keyword);
                keywordRecycler.setHasFixedSize(true);
                keywordLayoutManager = new LinearLayoutManager(getContext());
                keywordRecycler.setLayoutManager(keywordLayoutManager);
                keywordAdapter = new SearchAdapter(getContext(), keywords, keywordRecycler);
                keywordRecycler.setAdapter(keywordAdapter);
                keywordAdapter.setOnItemClickListener(this);

                captionTitle = (TextView) rootView.findViewById(R.id.app__search_caption_title);
                captionClose = (ImageButton) rootView.findViewById(R.id.app__search_caption_close);
                captionClose.setOnClickListener(this);
                searchInput = (EditText) rootView.findViewById(R.id.zlr__search_name);
                searchInput.requestFocus();
                searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
                    {
                        // Only the keyboard's search action starts a query. Returning true marks
                        // it handled, while other actions return false and get default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH)
                        {
                            try
                            {
                                new SearchResultTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                return true;
                            }
                            catch(Exception e)
                            {
                                Logger.error(TAG, "onEditorAction", e);
                                return false;
                            }
                        }
                        return false;
                    }
                });

                progressView = rootView.findViewById(R.id.zlr__listing_progress);
                errorView = rootView.findViewById(R.id.app__listing_error);
                errorView.setOnClickListener(this);

                // The screen opens in TOP_SEARCH mode.
                new TopKeywordsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "onCreateView", e);
        }
        return rootView;
    }

    private class SearchResultTask extends AsyncTask<Void, Void, ArrayList<Channel>>
    {
        /**
         * Read once in onPreExecute on the UI thread, so edits to the input made after the search
         * starts do not affect it.
         */
        private String query = null;

        @Override
        protected ArrayList<Channel> doInBackground(Void... params)
        {
            try
            {
                // A null or empty query skips the repository call and returns null, which
                // onPostExecute turns into the error view.
                if(query != null && !query.isEmpty())
                {
                    return SearchRepository.getInstance().getChannelFromSearch(query);
                }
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
                // A failed or empty search also clears results, so matches from an earlier query
                // are not left in the adapter.
                if(list == null || list.size() == 0)
                {
                    progressView.setVisibility(View.GONE);
                    resultRecycler.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    results.clear();
                    resultAdapter.notifyDataSetChanged();
                    resultAdapter.resetLoading();
                }
                else
                {
                    progressView.setVisibility(View.GONE);
                    resultRecycler.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    results.clear();
                    results.addAll(list);
                    resultAdapter.notifyDataSetChanged();
                    resultAdapter.resetLoading();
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
                // cancel(false) lets the old doInBackground run to completion, but AsyncTask then
                // calls onCancelled instead of onPostExecute. As a result, only the newest search
                // fills results.
                if(searchTask != null) searchTask.cancel(false);
                searchTask = this;
                mode = SearchMode.SEARCH_RESULT;
                keywordRecycler.setVisibility(View.GONE);
                query = searchInput.getText().toString();
                // The caption is the result string, a space and the query in double quotes.
                String title = getString(R.string.app__search_result) + " \"" + query + "\"";
                captionTitle.setText(title);
                captionClose.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                resultRecycler.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                hideSoftKeyboard();
            }
            catch(Exception e)
            {
                Logger.error(TAG, "onPreExecute", e);
            }
        }
    }

    private class TopKeywordsTask extends AsyncTask<Void, Void, ArrayList<String>>
    {

        @Override
        protected ArrayList<String> doInBackground(Void... params)
        {
            try
            {
                // Keywords are looked up per country. When no country is known, the task returns
                // null and the keyword list is hidden.
                Country country = LocalizeRepository.getInstance(getContext()).getCountry();
                if(country != null)
                {
                    return SearchRepository.getInstance().getTopSearchKeyword(country.code);
                }
            }
            catch(Exception e)
            {
                Logger.error(TAG, "doInBackground", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> list)
        {
            try
            {
                // On failure only the keyword list is hidden. The caption and cleared input set in
                // onPreExecute remain, and the progress, error and result views keep their current
                // state.
                if(list == null || list.size() == 0)
                {
                    keywordRecycler.setVisibility(View.GONE);
                }
                else
                {
                    progressView.setVisibility(View.GONE);
                    resultRecycler.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    keywordRecycler.setVisibility(View.VISIBLE);
                    keywords.clear();
                    keywords.addAll(list);
                    keywordAdapter.notifyDataSetChanged();
                    keywordAdapter.resetLoading();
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
            super.onPreExecute();
            try
            {
                // Stops any search in progress so its results cannot replace the keyword view.
                // searchTask is not reset, and cancelling a task that has already finished has no
                // effect.
                if(searchTask != null) searchTask.cancel(false);
                mode = SearchMode.TOP_SEARCH;
                captionTitle.setText(R.string.app__search_top_keywords);
                captionClose.setVisibility(View.INVISIBLE);
                searchInput.setText("");
            }
            catch(Exception e)
            {
                Logger.error(TAG, "onPreExecute", e);
            }
        }
    }

    /**
     * Each task's onPreExecute sets this: TopKeywordsTask sets TOP_SEARCH and SearchResultTask
     * sets SEARCH_RESULT.
     */
    public enum SearchMode
    {
        TOP_SEARCH,
        SEARCH_RESULT,
    }

    private static final String TAG = SearchFragment.class.getSimpleName();

}
