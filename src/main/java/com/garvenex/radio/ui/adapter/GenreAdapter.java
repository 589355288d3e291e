/*
 * Feeds a RecyclerView with categories, turning each non-null entry into a row with name, count, a
 * letter image and a native ad slot, and each null entry into a spinner row. The constructor keeps
 * the list, posts a delayed ad preload under this instance's cache key, and attaches a scroll
 * listener that raises the loading flag as the user nears the end. The flag stays raised until
 * resetLoading is called. Binding sets the texts, draws letters in a random colour, then asks
 * AdsManager whether this position carries an ad. Taps report the bound position to the click
 * listener.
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
import com.text.drawable.TextDrawable;
import com.text.drawable.util.ColorGenerator;
import com.sdk.ads.NativeAdViews;
import com.sdk.ads.NativeAdsView;
import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.ads.AdsManager;
import com.garvenex.radio.format.ShortNames;
import com.garvenex.radio.listener.Callback;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.model.Category;

import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter {
    private static final String TAG = GenreAdapter.class.getSimpleName();

    /**
     * The same key is used to preload ads and to fetch them per position, tying the ads to this
     * adapter instance; the time suffix separates instances created at different milliseconds.
     */
    private String cacheKey = "GENRE-" + System.currentTimeMillis();

    /**
     * Rows-from-the-end margin: with 30 items, row 25 visible gives 30 <= 25 + 5 and triggers a
     * request, while row 24 gives 30 <= 29 and does not.
     */
    private int loadThreshold = 5;
    private int lastVisiblePosition = 0;
    private int itemCount = 0;
    /**
     * Raised when the end is approached and cleared only by resetLoading, which keeps repeated
     * scroll events from requesting more than once.
     */
    private boolean loading = false;

    private List<Category> genres = null;
    private Context context = null;
    private Callback loadMoreListener = null;

    private ProgressListener clickListener = null;


    /**
     * Assignments come first inside the single try, so a null rv loses only the scroll hook, not
     * the data or the ad preload.
     */
    @SuppressWarnings("unchecked")
    public GenreAdapter(Context context, List<Category> data, RecyclerView rv) {
        try {
            this.context = context;
            this.genres = data;


            // The Handler uses the constructing thread's Looper, so construction needs a Looper
            // thread; the preload runs 200 ms later there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdsManager.getInstance().preloadAds(GenreAdapter.this.context, cacheKey, AdsManager.getInstance().getPositions());
                    } catch (Exception e) {
                        Logger.error(TAG, "run",e);
                    }
                }
            }, 200L);


            // Load-more works only with a LinearLayoutManager, since the check needs
            // findLastVisibleItemPosition.
            if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();

                rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);


                        try {
                            itemCount = layoutManager.getItemCount();
                            // With no visible row this is -1, so an empty list satisfies 0 <= 4
                            // and raises the flag on the first scroll callback.
                            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                            // ask for more items once the end of the list comes within the threshold
                            if (!loading && itemCount <= (lastVisiblePosition + loadThreshold)) {
                                // The flag below is raised with or without a listener.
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
            Logger.error(TAG, "GenreAdapter", e);
        }
    }

    /**
     * Returns null past the end; a negative position throws in get, is logged, and also ends in
     * null.
     */
    public Category getItem(int position) {
        try {
            if(genres != null && position < genres.size()) {
                return genres.get(position);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getItem", e);
        }

        return null;
    }


    /**
     * The caller must call this after new items arrive, or no further load-more is raised.
     */
    public void resetLoading() {
        this.loading = false;
    }


    /**
     * Shows the ad block only when the position is an ad slot, a loaded ad with data exists under
     * the cache key, and its cover, logo, title and body are non-null. Every other branch, and any
     * exception, sets the block to GONE, so a reused row does not keep a stale ad.
     */
    private void displayAds(final RecyclerView.ViewHolder vh, int position) {
        try {
            boolean isAdsPosition = AdsManager.getInstance().isAdsPosition(position);


            if(isAdsPosition) {
                NativeAdsView nativeAdsView = AdsManager.getInstance().getNativeAd(cacheKey, position);

                if(nativeAdsView != null && nativeAdsView.isAdsLoaded() && nativeAdsView.getAdData() != null) {
                    NativeAdViews ad = nativeAdsView.getAdData();

                    // The network view and the action text are left out of this test; a null
                    // network view throws at getParent below, and the catch hides the block.
                    boolean isValid = ad.coverView != null && ad.logoView != null && ad.title != null && ad.body != null;

                    if(isValid) {
                        ((GenreItemHolder)vh).adsView.setVisibility(View.VISIBLE);

                        // a recycled row may still hold an earlier ad's views
                        ((GenreItemHolder)vh).adsNetworkLayout.removeAllViews();
                        ((GenreItemHolder)vh).adsCoverLayout.removeAllViews();
                        ((GenreItemHolder)vh).adsLogoLayout.removeAllViews();

                        // Each ad view may still sit in another row, and a view with a parent
                        // cannot be added again, so it is removed from that parent first.
                        if (ad.networkView.getParent() != null) {
                            ((ViewGroup) ad.networkView.getParent()).removeView(ad.networkView);
                        }

                        ((GenreItemHolder)vh).adsNetworkLayout.addView(ad.networkView);


                        if (ad.coverView.getParent() != null) {
                            ((ViewGroup) ad.coverView.getParent()).removeView(ad.coverView);
                        }

                        ((GenreItemHolder)vh).adsCoverLayout.addView(ad.coverView);


                        if (ad.logoView.getParent() != null) {
                            ((ViewGroup) ad.logoView.getParent()).removeView(ad.logoView);
                        }

                        ((GenreItemHolder)vh).adsLogoLayout.addView(ad.logoView);



                        ((GenreItemHolder)vh).adsTitleText.setText(ad.title);
                        ((GenreItemHolder)vh).adsBodyText.setText(ad.body);
                        ((GenreItemHolder)vh).adsActionText.setText(ad.action);

                        // Runs after the views and texts are filled, giving the native ad object
                        // the completed container.
                        nativeAdsView.setAdView(((GenreItemHolder)vh).adsView);
                    } else {
                        ((GenreItemHolder)vh).adsView.setVisibility(View.GONE);
                    }
                } else {
                    ((GenreItemHolder)vh).adsView.setVisibility(View.GONE);
                }
            } else {
                ((GenreItemHolder)vh).adsView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ((GenreItemHolder)vh).adsView.setVisibility(View.GONE);
            Logger.error(TAG, "displayAds",e);
        }
    }

    public void setOnItemClickListener(ProgressListener listener) {
        this.clickListener = listener;
    }

    /**
     * Replaces the reference without a try or any notification, so the caller must notify the
     * RecyclerView itself.
     */
    public void updateData(List<Category> genres) {
        this.genres = genres;
    }

    @Override
    public int getItemCount() {
        try {
            if(genres != null) {
                return genres.size();
            }
        } catch (Exception e) {
            Logger.error(TAG,"getItemCount",e);
        }

        return 0;
    }

    /**
     * A non-null category gives type 1; a null entry or a position past the end gives 0, which
     * becomes the spinner row.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            if(genres != null && position < genres.size()) {
                Category item = genres.get(position);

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
     * Only GenreItemHolder rows are bound. The category and position are stored after the letter
     * image is built, so an empty name throws first and leaves the holder with its previous
     * category and position, and a tap then reports that earlier position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        try {
            if (vh instanceof GenreItemHolder) {
                Category genre = genres.get(position);

                ((GenreItemHolder) vh).nameText.setText(genre.name);
                ((GenreItemHolder) vh).totalText.setText(String.valueOf(genre.total));

                ColorGenerator generator = ColorGenerator.MATERIAL;
                // Drawn anew on each bind, so a rebound row may show a different colour.
                int color = generator.getRandomColor();

                String shortName = ShortNames.buildShortName(genre.name);

                if(shortName == null || shortName.length() == 0) {
                    // Uses the first character when no short name is built; an empty name throws
                    // here and is logged by the outer catch.
                    shortName = genre.name.substring(0,1);
                }

                TextDrawable textDrawable = TextDrawable.builder()
                    .build(shortName, color);
                ((GenreItemHolder) vh).coverImage.setImageDrawable(textDrawable);

                ((GenreItemHolder) vh).genre = genre;
                ((GenreItemHolder) vh).position = position;

                displayAds(vh, position);
            }
        } catch (Exception e) {
            Logger.error(TAG,"onBindViewHolder",e);
        }
    }

    /**
     * Type 1 inflates the item layout with its ad slot; type 0 inflates the progress layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            if (viewType == 1) {

                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app__adapter_genre_item, parent, false);

                return new GenreItemHolder(view);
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
     * Inner, so clicks read the adapter's clickListener as it is at tap time rather than when the
     * row was created.
     */
    public class GenreItemHolder extends RecyclerView.ViewHolder {
        public View contentView = null;
        public ImageView coverImage = null;
        public TextView nameText = null;
        public TextView totalText = null;

        public Category genre = null;
        /**
         * Set on every bind and reported by the click handler.
         */
        public int position = 0;

        public View adsView = null;
        public RelativeLayout adsNetworkLayout = null;
        public RelativeLayout adsCoverLayout = null;

        public RelativeLayout adsLogoLayout = null;
        public TextView adsTitleText = null;

        public TextView adsBodyText = null;
        public TextView adsActionText = null;

        public GenreItemHolder(View view) {
            super(view);

            contentView = view.findViewById(R.id.app__adapter_genre_content);

            coverImage = (ImageView) view.findViewById(R.id.zlr__adapter_genre_item_cover);
            nameText = (TextView) view.findViewById(R.id.zlr__adapter_genre_item_name);
            totalText = (TextView) view.findViewById(R.id.zlr__adapter_genre_item_total);

            adsView = view.findViewById(R.id.app__adapter_genre_ads);
            adsNetworkLayout = (RelativeLayout) view.findViewById(R.id.app__adapter_genre_ads_network);
            adsCoverLayout = (RelativeLayout) view.findViewById(R.id.app__adapter_genre_ads_cover);

            adsLogoLayout = (RelativeLayout) view.findViewById(R.id.app__adapter_genre_ads_logo);
            adsTitleText = (TextView)view.findViewById(R.id.app__adapter_genre_ads_title);

            adsBodyText = (TextView)view.findViewById(R.id.app__adapter_genre_ads_body);
            adsActionText = (TextView)view.findViewById(R.id.app__adapter_genre_ads_action);

            contentView.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Holds only the progress bar; spinner rows are never bound.
     */
    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public CircleProgressBar progressBar = null;

        public ProgressHolder(View view) {
            super(view);

            progressBar = (CircleProgressBar) view.findViewById(R.id.zlr__adapter_progress_bar);
        }
    }
}
