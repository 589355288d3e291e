/*
 * Feeds a RecyclerView with keyword strings, showing each non-null entry as a one-line row and
 * each null entry as a spinner row. The constructor keeps the list and, for a LinearLayoutManager,
 * attaches a scroll listener that raises the loading flag as the last visible row comes within the
 * threshold of the end. The flag stays raised until resetLoading is called. Binding writes the
 * keyword and its position into the row, and a tap anywhere on the row reports that position to
 * the click listener.
 */
package com.garvenex.radio.ui.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.listener.Callback;
import com.garvenex.radio.listener.ProgressListener;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter {
    private static final String TAG = SearchAdapter.class.getSimpleName();

    /**
     * Margin from the end: with 12 items, row 7 visible gives 12 <= 7 + 5 and triggers a request,
     * while row 6 gives 12 <= 11 and does not.
     */
    private int threshold = 5;
    private int lastVisiblePosition = 0;
    private int itemCount = 0;
    /**
     * Raised once per approach to the end and cleared only by resetLoading.
     */
    private boolean loading = false;

    private List<String> keywords = null;
    private Context context = null;
    private Callback loadMoreListener = null;

    private ProgressListener clickListener = null;

    /**
     * Context and list are set before the layout-manager check, so a null rv loses only the scroll
     * hook.
     */
    @SuppressWarnings("unchecked")
    public SearchAdapter(Context context, List<String> data, RecyclerView rv) {
        try {
            this.context = context;
            this.keywords = data;


            if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();

                rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);


                        try {
                            itemCount = layoutManager.getItemCount();
                            // Gives -1 when nothing is visible, so an empty list passes the test
                            // on the first scroll callback.
                            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                            // ask for more items once the end of the list comes within the threshold
                            if (!loading && itemCount <= (lastVisiblePosition + threshold)) {
                                // The flag is raised even when no listener is set.
                                if (loadMoreListener != null) {
                                    loadMoreListener.onDone();
                                }

                                loading = true;
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "onScrolled", e);
                        }
                    }
                });
            }



        } catch (Exception e) {
            Logger.error(TAG, "SearchAdapter", e);
        }
    }

    /**
     * Returns null past the end; a negative index throws, is logged, and also returns null.
     */
    public String getItem(int position) {
        try {
            if(keywords != null && position < keywords.size()) {
                return keywords.get(position);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getItem", e);
        }

        return null;
    }


    /**
     * Has to be called after new keywords arrive so the next approach to the end can raise the
     * flag again.
     */
    public void resetLoading() {
        this.loading = false;
    }

    public void setOnItemClickListener(ProgressListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        try {
            if(keywords != null) {
                return keywords.size();
            }
        } catch (Exception e) {
            Logger.error(TAG,"getItemCount",e);
        }

        return 0;
    }

    /**
     * A non-null keyword gives type 1; a null entry or out-of-range position gives 0, which
     * onCreateViewHolder turns into a spinner.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            if(keywords != null && position < keywords.size()) {
                String item = keywords.get(position);

                if(item != null) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG,"getItemViewType",e);
        }

        return 0;
    }

    /**
     * Spinner rows carry nothing to bind; item rows store the position read by the click handler.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        try {
            if (vh instanceof SearchItemHolder) {
                String keyword = keywords.get(position);

                ((SearchItemHolder) vh).nameText.setText(keyword);
                ((SearchItemHolder) vh).position = position;
            }
        } catch (Exception e) {
            Logger.error(TAG,"onBindViewHolder",e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            if (viewType == 1) {

                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app__adapter_search_item, parent, false);

                return new SearchItemHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app__adapter_progress_item, parent, false);

                return new ProgressHolder(view);
            }
        } catch (Exception e) {
            Logger.error(TAG,"onCreateViewHolder",e);
        }

        return null;
    }

    /**
     * Inner so its click handler reads the adapter's current clickListener when tapped.
     */
    public class SearchItemHolder extends RecyclerView.ViewHolder {
        public TextView nameText = null;

        public int position = 0;

        public SearchItemHolder(View view) {
            super(view);


            nameText = (TextView) view.findViewById(R.id.app__adapter_search_item_name);


            // The listener covers the whole row view, so a tap anywhere on it reports the stored
            // position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(clickListener != null) {
                            clickListener.onProgress(position);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG,"onClick",e);
                    }
                }
            });
        }
    }

    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public CircleProgressBar progressBar = null;

        public ProgressHolder(View view) {
            super(view);

            progressBar = (CircleProgressBar) view.findViewById(R.id.zlr__adapter_progress_bar);
        }
    }
}
