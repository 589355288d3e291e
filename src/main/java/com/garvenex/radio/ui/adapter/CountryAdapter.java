/*
 * Feeds a RecyclerView with countries, turning each non-null entry into a row with name, count,
 * cover picture and a native ad slot, and each null entry into a spinner row. The constructor
 * keeps the list, posts a delayed ad preload under this instance's cache key, and attaches a
 * scroll listener that raises the loading flag as the user nears the end. The flag stays raised
 * until resetLoading is called. Binding fills the row, loads the cover through Picasso or draws
 * letters instead, then asks AdsManager whether this position carries an ad. Taps report the
 * position stored at the last bind to the click listener.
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
import com.squareup.picasso.Picasso;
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
import com.garvenex.radio.model.Country;

import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter {
    private static final String TAG = CountryAdapter.class.getSimpleName();

    /**
     * Passed both to preloadAds and to getNativeAd, so ads fetched for this instance are looked up
     * under the same key; the millisecond suffix makes keys of instances created at different
     * times differ.
     */
    private String cacheKey = "COUNTRY-" + System.currentTimeMillis();

    /**
     * How close the last visible row may come to the end before more items are requested: with 20
     * items, row 15 visible gives 20 <= 15 + 5 and triggers, while row 14 gives 20 <= 19 and does
     * not.
     */
    private int loadThreshold = 5;
    private int lastVisiblePosition = 0;
    private int itemCount = 0;
    /**
     * Raised when a request fires and cleared only by resetLoading, so one approach to the end
     * produces a single request however many scroll events follow.
     */
    private boolean loading = false;

    /**
     * Held by reference, so later changes the caller makes to this list show up here.
     */
    private List<Country> countries = null;
    private Context context = null;
    private Callback loadMoreListener = null;

    private ProgressListener clickListener = null;

    /**
     * Built once in the constructor with empty text and a fixed colour, and shown in every row
     * while Picasso fetches its cover.
     */
    private TextDrawable placeholder = null;

    /**
     * All steps share one try, so if rv is null the context, list, ad preload and placeholder are
     * already set and only the scroll hook is lost.
     */
    @SuppressWarnings("unchecked")
    public CountryAdapter(Context context, List<Country> data, RecyclerView rv) {
        try {
            this.context = context;
            this.countries = data;


            // new Handler() binds to the calling thread's Looper, so the adapter must be built on
            // a thread that has one; the preload runs 200 ms later on that thread, after the
            // constructor has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdsManager.getInstance().preloadAds(CountryAdapter.this.context, cacheKey, AdsManager.getInstance().getPositions());
                    } catch (Exception e) {
                        Logger.error(TAG, "run",e);
                    }
                }
            }, 200L);

           placeholder = TextDrawable.builder().build("", 0xFF90A4AE);

            // findLastVisibleItemPosition exists only on LinearLayoutManager and its subclasses;
            // with any other layout manager the loading flag is never raised.
            if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();

                rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);


                        try {
                            itemCount = layoutManager.getItemCount();
                            // Returns -1 (RecyclerView.NO_POSITION) when no row is visible, so an
                            // empty list gives 0 <= 4 and the request fires on the first scroll
                            // callback.
                            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                            // ask for more items once the end of the list comes within the threshold
                            if (!loading && itemCount <= (lastVisiblePosition + loadThreshold)) {
                                // The flag is raised even when no listener is set, so later
                                // scrolls stay quiet until resetLoading.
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
            Logger.error(TAG, "CountryAdapter", e);
        }
    }

    /**
     * Positions at or past the end return null; a negative position throws inside get, is logged
     * and also yields null.
     */
    public Country getItem(int position) {
        try {
            if(countries != null && position < countries.size()) {
                return countries.get(position);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getItem", e);
        }

        return null;
    }


    /**
     * Must be called once the requested items have arrived, or the scroll listener never asks
     * again.
     */
    public void resetLoading() {
        this.loading = false;
    }


    /**
     * Shows the ad block only when the position is an ad slot, the cached ad is loaded with data,
     * and its cover, logo, title and body are present. Every other path, including any exception,
     * hides the block, so a recycled row does not keep an ad from its last binding.
     */
    private void displayAds(final RecyclerView.ViewHolder vh, int position) {
        try {
            boolean isAdsPosition = AdsManager.getInstance().isAdsPosition(position);


            if(isAdsPosition) {
                NativeAdsView nativeAdsView = AdsManager.getInstance().getNativeAd(cacheKey, position);

                if(nativeAdsView != null && nativeAdsView.isAdsLoaded() && nativeAdsView.getAdData() != null) {
                    NativeAdViews ad = nativeAdsView.getAdData();

                    // The network view and the action text are not part of this check; a null
                    // network view makes the getParent call below throw, and the catch hides the
                    // block.
                    boolean isValid = ad.coverView != null && ad.logoView != null && ad.title != null && ad.body != null;

                    if(isValid) {
                        ((ItemHolder)vh).adsView.setVisibility(View.VISIBLE);

                        // a recycled row may still hold an earlier ad's views
                        ((ItemHolder)vh).adsNetworkLayout.removeAllViews();
                        ((ItemHolder)vh).adsCoverLayout.removeAllViews();
                        ((ItemHolder)vh).adsLogoLayout.removeAllViews();

                        // A view can have only one parent and addView throws if it already has
                        // one, so each ad view is first detached from the row that showed it
                        // before.
                        if (ad.networkView.getParent() != null) {
                            ((ViewGroup) ad.networkView.getParent()).removeView(ad.networkView);
                        }

                        ((ItemHolder)vh).adsNetworkLayout.addView(ad.networkView);


                        if (ad.coverView.getParent() != null) {
                            ((ViewGroup) ad.coverView.getParent()).removeView(ad.coverView);
                        }

                        ((ItemHolder)vh).adsCoverLayout.addView(ad.coverView);


                        if (ad.logoView.getParent() != null) {
                            ((ViewGroup) ad.logoView.getParent()).removeView(ad.logoView);
                        }

                        ((ItemHolder)vh).adsLogoLayout.addView(ad.logoView);



                        ((ItemHolder)vh).adsTitleText.setText(ad.title);
                        ((ItemHolder)vh).adsBodyText.setText(ad.body);
                        ((ItemHolder)vh).adsActionText.setText(ad.action);

                        // Runs after the child views and texts are in place, handing the filled
                        // container to the native ad object.
                        nativeAdsView.setAdView(((ItemHolder)vh).adsView);
                    } else {
                        ((ItemHolder)vh).adsView.setVisibility(View.GONE);
                    }
                } else {
                    ((ItemHolder)vh).adsView.setVisibility(View.GONE);
                }
            } else {
                ((ItemHolder)vh).adsView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ((ItemHolder)vh).adsView.setVisibility(View.GONE);
            Logger.error(TAG, "displayAds",e);
        }
    }

    public void setOnItemClickListener(ProgressListener listener) {
        this.clickListener = listener;
    }

    /**
     * Only swaps the reference and notifies nothing, so rows change only after the caller tells
     * the RecyclerView about the new data.
     */
    public void updateData(List<Country> countries) {
        try {
            this.countries = countries;
        } catch (Exception e) {
            Logger.error(TAG,"updateData",e);
        }
    }

    @Override
    public int getItemCount() {
        try {
            if(countries != null) {
                return countries.size();
            }
        } catch (Exception e) {
            Logger.error(TAG,"getItemCount",e);
        }

        return 0;
    }

    /**
     * Returns 1 for a country and 0 for a null entry or an out-of-range position;
     * onCreateViewHolder turns 0 into a spinner row, so a null placed in the list shows as a
     * loading footer.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            if(countries != null && position < countries.size()) {
                Country item = countries.get(position);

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
     * Only item rows are filled, because spinner rows carry no data. Any exception, such as an
     * empty name in the letter fallback, is logged, and the rest of the binding, including
     * displayAds, is skipped.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        try {
            if (vh instanceof ItemHolder) {
                Country country = countries.get(position);

                ((ItemHolder) vh).nameText.setText(country.name);
                ((ItemHolder) vh).totalText.setText(String.valueOf(country.total));
                ((ItemHolder) vh).country = country;
                ((ItemHolder) vh).position = position;

                // A non-empty cover URL loads asynchronously behind the shared placeholder; a null
                // or empty one gets a letter image instead.
                if(country.cover != null && country.cover.length() != 0) {
                    Picasso.with(context).load(country.cover).placeholder(placeholder).into(((ItemHolder) vh).coverImage);
                } else {
                    ColorGenerator generator = ColorGenerator.MATERIAL;
                    // A new random colour is drawn on every bind, so the same country may change
                    // colour when its row is rebound.
                    int color = generator.getRandomColor();


                    String shortName = ShortNames.buildShortName(country.name);

                    if(shortName == null || shortName.length() == 0) {
                        // Falls back to the first character of the name; an empty name throws here
                        // and the outer catch logs it.
                        shortName = country.name.substring(0,1);
                    }

                    TextDrawable textDrawable = TextDrawable.builder()
                        .build(shortName, color);
                    // a cover still loading for the country this row showed before would later
                    // replace the letters, so it is cancelled
                    Picasso.with(context).cancelRequest(((ItemHolder) vh).coverImage);
                    ((ItemHolder) vh).coverImage.setImageDrawable(textDrawable);
                }



                displayAds(vh, position);
            }
        } catch (Exception e) {
            Logger.error(TAG,"onBindViewHolder",e);
        }
    }

    /**
     * viewType 1 inflates the item layout with its ad slot, and any other value inflates the
     * progress layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            if (viewType == 1) {

                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app__adapter_genre_item, parent, false);

                return new ItemHolder(view);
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
     * Inner rather than static, so the click handler reads the adapter's current clickListener at
     * tap time, and a listener set after the rows exist still receives taps.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        public View contentView = null;
        public ImageView coverImage = null;
        public TextView nameText = null;
        public TextView totalText = null;

        public Country country = null;
        /**
         * Written on each bind and read by the click handler, so a tap reports the position the
         * row had when it was last bound.
         */
        public int position = 0;

        public View adsView = null;
        public RelativeLayout adsNetworkLayout = null;
        public RelativeLayout adsCoverLayout = null;

        public RelativeLayout adsLogoLayout = null;
        public TextView adsTitleText = null;

        public TextView adsBodyText = null;
        public TextView adsActionText = null;

        public ItemHolder(View view) {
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
     * Static because it only looks up the progress bar and needs nothing from the adapter.
     */
    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public CircleProgressBar progressBar = null;

        public ProgressHolder(View view) {
            super(view);

            progressBar = (CircleProgressBar) view.findViewById(R.id.zlr__adapter_progress_bar);
        }
    }
}
