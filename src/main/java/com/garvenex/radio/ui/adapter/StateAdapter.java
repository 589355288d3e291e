/*
 * Binds a list of Tag entries to a RecyclerView and mixes native ads into the state rows. The
 * constructor schedules an ad preload 200 ms later under stateKey and, for a LinearLayoutManager
 * only, adds a scroll listener that drives load-more. displayAds later fetches ads for that same
 * key by row position. After each load-more callback, resetLoadingMore has to be called before the
 * next scroll near the end can fire it again. Row clicks reach the ProgressListener through
 * StateViewHolder, which reads the adapter's listener field.
 */
package com.garvenex.radio.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.sdk.ads.NativeAdViews;
import com.sdk.ads.NativeAdsView;
import com.text.drawable.TextDrawable;
import com.text.drawable.util.ColorGenerator;
import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.ads.AdsManager;
import com.garvenex.radio.model.Tag;
import com.garvenex.radio.format.ShortNames;
import com.garvenex.radio.listener.Callback;
import com.garvenex.radio.listener.ProgressListener;

import java.util.List;

/**
 * List adapter for Tag rows: a non-null entry gets view type 1 (state row, optionally with a
 * native ad), a null entry gets type 0 (progress spinner). Scrolling near the end fires the
 * load-more callback once until resetLoadingMore() is called.
 */
public class StateAdapter extends RecyclerView.Adapter {
    private static final String TAG = StateAdapter.class.getSimpleName();
    /**
     * Key made of a prefix and the construction time; preloadAds and getNativeAd both receive it,
     * so displayAds looks up ads under the same key this instance preloaded with.
     */
    private String stateKey = "STATE-" + System.currentTimeMillis();
    /**
     * Number of rows from the end at which load-more fires; see the check in onScrolled.
     */
    private int preloadThreshold = 5;
    private int lastVisiblePosition = 0;
    private int itemCount = 0;
    /**
     * Set true right after the load-more check passes and cleared only by resetLoadingMore, so
     * repeated scroll events do not fire the callback again.
     */
    private boolean loadingMore = false;

    private List<Tag> states = null;
    private Context context = null;
    private Callback loadMoreListener = null;
    private ProgressListener itemClickListener = null;

    public StateAdapter(Context context, List<Tag> states, RecyclerView recyclerView) {
        try {
            this.context = context;
            this.states = states;

            // new Handler() binds to the constructing thread's Looper, so the preload runs on that
            // thread 200 ms later, for the positions AdsManager reports.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdsManager.getInstance().preloadAds(context, stateKey, AdsManager
                                .getInstance().getPositions());
                    } catch (Exception e) {
                        Logger.error(TAG, "run", e);
                    }
                }
            }, 200);

            // With any other layout manager no scroll listener is added, so load-more never fires.
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        try {
                            // Both values are refreshed on every scroll event and kept in fields.
                            itemCount = layoutManager.getItemCount();
                            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                            // Ask for more items once the end of the list comes within the threshold
                            if (!loadingMore && itemCount <= (lastVisiblePosition
                                    + preloadThreshold)) {
                                // Example: 20 items with last visible position 15 gives 20 <= 20,
                                // so this runs; at position 14, 20 <= 19 fails. loadingMore is set
                                // even when no listener is registered, so a listener set later
                                // still waits for resetLoadingMore.
                                if (loadMoreListener != null) {
                                    loadMoreListener.onDone();
                                }
                                loadingMore = true;
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "onScrolled", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.error(TAG, "StateAdapter", e);
        }
    }

    /**
     * Returns null when states is null, when the position is past the end, or when the entry
     * itself is null; a negative position makes get throw, which is logged and also yields null.
     */
    public Tag getItem(int position) {
        try {
            if (states != null && (position < states.size())) {
                return states.get(position);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getItem", e);
        }
        return null;
    }

    /**
     * Re-arms the load-more check so the next scroll near the end can fire the callback again.
     */
    public void resetLoadingMore() {
        loadingMore = false;
    }

    public void setOnItemClickListener(ProgressListener progressListener) {
        itemClickListener = progressListener;
    }

    /**
     * Only swaps the reference; nothing here notifies the RecyclerView, so the caller has to do
     * that for the change to show.
     */
    public void setStates(List<Tag> states) {
        this.states = states;
    }

    @Override
    public int getItemCount() {
        try {
            if (states != null) {
                return states.size();
            }
        } catch (Exception e) {
            Logger.error(TAG, "getItemCount", e);
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry, an out-of-range position, a null list or an exception all give type 0, the
        // progress row; only a non-null Tag gives type 1.
        try {
            if (states != null && (position < states.size())) {
                if (states.get(position) != null) {
                    return 1;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getItemViewType", e);
        }
        return 0;
    }

    /**
     * Shows the ad block only when the position is an ad position, a loaded ad exists for stateKey
     * there, and its cover, logo, title and body are all present; each other branch, including the
     * catch, hides adsContainer so a recycled holder does not keep showing an earlier ad.
     */
    private void displayAds(RecyclerView.ViewHolder holder, int position) {
        try {
            if (AdsManager.getInstance().isAdsPosition(position)) {
                NativeAdsView adsView = AdsManager.getInstance().getNativeAd(stateKey, position);
                if (adsView != null && adsView.isAdsLoaded() && adsView.getAdData() != null) {

                    NativeAdViews ad = adsView.getAdData();
                    if (ad.coverView != null && ad.logoView != null && ad.title != null && ad.body != null) {
                        ((StateViewHolder) holder).adsContainer.setVisibility(View.VISIBLE);

                        // A recycled holder may still hold an earlier ad's views
                        ((StateViewHolder) holder).adsNetwork.removeAllViews();
                        ((StateViewHolder) holder).adsCover.removeAllViews();
                        ((StateViewHolder) holder).adsLogo.removeAllViews();

                        // Detach each ad view from any previous parent before reusing it
                        if (ad.networkView.getParent() != null) {
                            ((ViewGroup) ad.networkView.getParent()).removeView(ad.networkView);
                        }
                        ((StateViewHolder) holder).adsNetwork.addView(ad.networkView);

                        if (ad.coverView.getParent() != null) {
                            ((ViewGroup) ad.coverView.getParent()).removeView(ad.coverView);
                        }
                        ((StateViewHolder) holder).adsCover.addView(ad.coverView);

                        if (ad.logoView.getParent() != null) {
                            ((ViewGroup) ad.logoView.getParent()).removeView(ad.logoView);
                        }
                        ((StateViewHolder) holder).adsLogo.addView(ad.logoView);

                        ((StateViewHolder) holder).adsTitle.setText(ad.title);
                        ((StateViewHolder) holder).adsBody.setText(ad.body);
                        ((StateViewHolder) holder).adsAction.setText(ad.action);

                        // Gives the ad object the container it was just drawn into.
                        adsView.setAdView(((StateViewHolder) holder).adsContainer);
                    } else {
                        ((StateViewHolder) holder).adsContainer.setVisibility(View.GONE);
                    }
                } else {
                    ((StateViewHolder) holder).adsContainer.setVisibility(View.GONE);
                }
            } else {
                ((StateViewHolder) holder).adsContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ((StateViewHolder) holder).adsContainer.setVisibility(View.GONE);
            Logger.error(TAG, "displayAds", e);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof StateViewHolder) {

                // states is expected non-null and in range here since the holder type came from
                // getItemViewType; any failure is only logged.
                Tag state = states.get(position);
                ((StateViewHolder) holder).name.setText(state.name);
                ((StateViewHolder) holder).total.setText(String.valueOf(state.total));

                // A new random color is picked on every bind, so the same state can get a
                // different tile color after it scrolls away and back.
                int color = ColorGenerator.MATERIAL.getRandomColor();
                String name = ShortNames.buildShortStateName(state.name);
                // Falls back to the first character of the full name when the short name comes
                // back null or empty.
                if (name == null || name.length() == 0) {
                    name = state.name.substring(0, 1);
                }
                // The cover is a text tile built from the short name on the chosen color, not a
                // loaded image.
                TextDrawable drawable = TextDrawable.builder().build(name, color);
                ((StateViewHolder) holder).cover.setImageDrawable(drawable);

                ((StateViewHolder) holder).state = state;
                ((StateViewHolder) holder).position = position;

                // Runs last so an ad failure cannot stop the state fields above from being set.
                displayAds(holder, position);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onBindViewHolder", e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // Type 1 gets the state row layout; every other type, including the 0 returned for a
            // null entry, gets the progress layout.
            if (viewType == 1) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.app__adapter_genre_item, parent, false);
                return new StateViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.app__adapter_progress_item, parent, false);
                return new ProgressViewHolder(itemView);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onCreateViewHolder", e);
        }
        return null;
    }

    /**
     * Holder for rows whose entry is null; it only exposes the spinner view.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public CircleProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);

            progressBar = (CircleProgressBar) itemView.findViewById(R.id.zlr__adapter_progress_bar);
        }
    }

    /**
     * Non-static, so its click handler reads the adapter's itemClickListener when the click
     * happens, and a listener set after the holder was created still applies.
     */
    public class StateViewHolder extends RecyclerView.ViewHolder {

        public View contentView;
        public ImageView cover;
        public TextView name;
        public TextView total;

        public View adsContainer;
        public RelativeLayout adsNetwork;
        public RelativeLayout adsCover;
        public RelativeLayout adsLogo;
        public TextView adsTitle;
        public TextView adsBody;
        public TextView adsAction;

        public Tag state;
        /**
         * Written on each bind; the click handler reports this value, so it is the position from
         * the last bind.
         */
        public int position;

        public StateViewHolder(View itemView) {
            super(itemView);

            contentView = itemView.findViewById(R.id.app__adapter_genre_content);
            cover = (ImageView) itemView.findViewById(R.id.zlr__adapter_genre_item_cover);
            name = (TextView) itemView.findViewById(R.id.zlr__adapter_genre_item_name);
            total = (TextView) itemView.findViewById(R.id.zlr__adapter_genre_item_total);

            adsContainer = itemView.findViewById(R.id.app__adapter_genre_ads);
            adsNetwork = (RelativeLayout) itemView.findViewById(
                    R.id.app__adapter_genre_ads_network);
            adsCover = (RelativeLayout) itemView.findViewById(
                    R.id.app__adapter_genre_ads_cover);
            adsLogo = (RelativeLayout) itemView.findViewById(R.id.app__adapter_genre_ads_logo);
            adsTitle = (TextView) itemView.findViewById(R.id.app__adapter_genre_ads_title);
            adsBody = (TextView) itemView.findViewById(R.id.app__adapter_genre_ads_body);
            adsAction = (TextView) itemView.findViewById(R.id.app__adapter_genre_ads_action);

            // Only contentView gets the click handler, and it stays on the holder across rebinds,
            // reading state from the fields above.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (itemClickListener != null) {
                            // The listener receives the adapter position of the clicked state row,
                            // not the Tag itself.
                            itemClickListener.onProgress(position);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onClick", e);
                    }
                }
            });
        }

    }
}
