/*
 * Fills a RecyclerView from a list of channels. A non-null entry becomes a channel row that may
 * also show a native ad, and a null entry becomes a progress row. The constructor schedules ad
 * preloading under a per-adapter session key, adds a scroll listener that asks for more items near
 * the end, and builds the menu actions for favourites and shortcuts. A load-more request fires
 * once and then stays blocked until resetLoading is called. Row taps report the stored row
 * position to the click listener, and menu taps open one shared dialog for that row's channel.
 */
package com.garvenex.radio.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.text.drawable.TextDrawable;
import com.text.drawable.util.ColorGenerator;
import com.common.log.Logger;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.sdk.ads.NativeAdViews;
import com.sdk.ads.NativeAdsView;
import com.squareup.picasso.Picasso;
import com.garvenex.radio.R;
import com.garvenex.radio.ads.AdsManager;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.format.ShortNames;
import com.garvenex.radio.listener.Callback;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.ui.activity.SplashActivity;
import com.garvenex.radio.ui.dialog.MenuDialog;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter {

    private final static String TAG = ChannelAdapter.class.getSimpleName();

    // Key under which this adapter's native ads are loaded
    private String sessionId = "CHANNEL-" + System.currentTimeMillis();

    // Remaining items below the last visible one that trigger loading more
    private int preloadThreshold = 5;

    /**
     * Refreshed on every scroll event from the layout manager.
     */
    private int lastVisibleItem = 0;

    /**
     * Item count read from the layout manager on the latest scroll.
     */
    private int totalItems = 0;

    /**
     * Set when the load-more test passes, and cleared only by resetLoading. While it is set,
     * further scrolling triggers nothing, so each reset allows exactly one request.
     */
    private boolean loadingMore = false;

    /**
     * The caller's list itself, not a copy. Null entries render as progress rows.
     */
    private List<Channel> channels = null;

    private Context context = null;

    /**
     * Created on the first menu tap and reused by every row afterwards. The channel and listener
     * are set on it again before each show.
     */
    private MenuDialog menuDialog = null;

    /**
     * Receives onDone when scrolling nears the end of the list.
     */
    private Callback loadMoreListener = null;

    /**
     * Receives the tapped row's stored position through onProgress.
     */
    private ProgressListener itemClickListener = null;

    private FavouriteListener favouriteListener = null;

    private MenuDialog.MenuListener menuListener = null;

    private ChannelRepository favouriteStore = null;

    /**
     * Empty-text drawable in a fixed colour, built once and shared as the placeholder for every
     * cover load.
     */
    private TextDrawable placeholderDrawable = null;

    /**
     * All setup runs inside one try. If a step throws, the error is logged and the remaining steps
     * are skipped, leaving later fields such as menuListener at null.
     */
    public ChannelAdapter(Context context, List<Channel> channels, RecyclerView recyclerView) {
        try {
            this.context = context;
            this.channels = channels;

            // Preloading is posted 200 ms later on a Handler bound to the calling thread's Looper.
            // The adapter must therefore be built on a thread that has one, such as the main
            // thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Loads ads under sessionId for the positions the manager reports.
                        // displayAds later fetches them by the same key and position.
                        AdsManager.getInstance().preloadAds(context,
                                sessionId,
                                AdsManager.getInstance().getPositions());
                    } catch (Exception e) {
                        Logger.error(TAG, "run", e);
                    }
                }
            }, 200);

            this.favouriteStore = ChannelRepository.getInstance(context);

            this.placeholderDrawable = TextDrawable.builder().build("", 0xFF90A4AE);

            // The load-more listener is only attached when the layout manager is a
            // LinearLayoutManager. With any other layout, loadMoreListener is never called.
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        try {
                            totalItems = layoutManager.getItemCount();
                            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                            // Example: with 20 items and last visible position 15, 20 <= 15 + 5
                            // holds and the request fires; at position 14 it does not. If nothing
                            // is visible the position is -1, so a list of 4 or fewer items
                            // triggers on its first scroll.
                            if (!loadingMore && totalItems <= (lastVisibleItem + preloadThreshold)) {
                                if (loadMoreListener != null) {
                                    loadMoreListener.onDone();
                                }
                                // Set even when no listener is registered, so a scroll before
                                // setLoadMoreListener blocks later requests until resetLoading is
                                // called.
                                loadingMore = true;
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "onScrolled", e);
                        }
                    }
                });
            }

            // One listener is shared by every menu the dialog shows. Each action reports failures
            // only to the log.
            this.menuListener = new MenuDialog.MenuListener() {

                @Override
                public void onAddFavourite(Channel channel) {
                    super.onAddFavourite(channel);

                    try {
                        favouriteStore.putChannel(channel, true);

                        // The repository is updated first, then the external listener is told,
                        // then the toast is shown.
                        if (favouriteListener != null) {
                            favouriteListener.onAddFavourite(channel);
                        }

                        // The string resource is a format pattern that receives the channel name
                        // as its first argument.
                        String text = String.format(context.getString(R.string.app__channel_add_fav_success), channel.name);
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.error(TAG, "onAddFavourite", e);
                    }
                }

                @Override
                public void onRemoveFavourite(Channel channel) {
                    super.onRemoveFavourite(channel);

                    try {
                        favouriteStore.removeChannel(channel, true);

                        if (favouriteListener != null) {
                            favouriteListener.onRemoveFavourite(channel);
                        }

                        String text = String.format(context.getString(R.string.app__channel_remove_fav_success), channel.name);
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.error(TAG, "onRemoveFavourite", e);
                    }
                }

                @Override
                public void onAddShortcut(Channel channel) {
                    super.onAddShortcut(channel);

                    try {
                        // The shortcut opens the splash screen with SOURCE set to SHORTCUT and the
                        // channel as JSON text in the CHANNEL extra.
                        Intent shortcutIntent = new Intent(context, SplashActivity.class);
                        shortcutIntent.putExtra("SOURCE", "SHORTCUT");
                        shortcutIntent.putExtra("CHANNEL", channel.toJson().toString());

                        // Uses the launcher broadcast for installing shortcuts. The success toast
                        // is shown right after sending, without any reply from a launcher.
                        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                        intent.putExtra("duplicate", false);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, channel.name);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_channel));
                        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

                        context.sendBroadcast(intent);

                        String text = context.getString(R.string.app__channel_add_desktop_success);
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Logger.error(TAG, "onAddShortcut", e);
                    }
                }

            };
        } catch (Exception e) {
            Logger.error(TAG, "ChannelAdapter", e);
        }
    }

    /**
     * The ad block is shown only when the position is an ad position and this session's ad there
     * has loaded with cover, logo, title and body. Every other path, including an exception, hides
     * the block, so a recycled row never keeps a previous ad visible.
     */
    private void displayAds(RecyclerView.ViewHolder holder, int position) {
        try {
            if (AdsManager.getInstance().isAdsPosition(position)) {
                NativeAdsView nativeAd = AdsManager.getInstance().getNativeAd(sessionId, position);
                if (nativeAd != null && nativeAd.isAdsLoaded() && nativeAd.getAdData() != null) {
                    NativeAdViews data = nativeAd.getAdData();
                    if (data.coverView != null && data.logoView != null && data.title != null && data.body != null) {
                        ((ChannelViewHolder) holder).adsView.setVisibility(View.VISIBLE);

                        // A recycled row may still hold an earlier ad's views, so its containers are
                        // emptied first.
                        ((ChannelViewHolder) holder).adsNetwork.removeAllViews();
                        ((ChannelViewHolder) holder).adsCover.removeAllViews();
                        ((ChannelViewHolder) holder).adsLogo.removeAllViews();

                        // A view can have only one parent. An ad view still attached to another
                        // row is detached first, otherwise addView would throw.
                        if (data.networkView.getParent() != null) {
                            ((ViewGroup) data.networkView.getParent()).removeView(data.networkView);
                        }
                        ((ChannelViewHolder) holder).adsNetwork.addView(data.networkView);

                        if (data.coverView.getParent() != null) {
                            ((ViewGroup) data.coverView.getParent()).removeView(data.coverView);
                        }
                        ((ChannelViewHolder) holder).adsCover.addView(data.coverView);

                        if (data.logoView.getParent() != null) {
                            ((ViewGroup) data.logoView.getParent()).removeView(data.logoView);
                        }
                        ((ChannelViewHolder) holder).adsLogo.addView(data.logoView);

                        ((ChannelViewHolder) holder).adsTitle.setText(data.title);
                        ((ChannelViewHolder) holder).adsBody.setText(data.body);
                        ((ChannelViewHolder) holder).adsAction.setText(data.action);

                        // Called after all ad content has been placed in the row, passing the
                        // row's ad container.
                        nativeAd.setAdView(((ChannelViewHolder) holder).adsView);
                    } else {
                        ((ChannelViewHolder) holder).adsView.setVisibility(View.GONE);
                    }
                } else {
                    ((ChannelViewHolder) holder).adsView.setVisibility(View.GONE);
                }
            } else {
                ((ChannelViewHolder) holder).adsView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ((ChannelViewHolder) holder).adsView.setVisibility(View.GONE);
            Logger.error(TAG, "displayAds", e);
        }
    }

    /**
     * Returns null when no list is set or the index is past the end. A negative index throws
     * inside the try, is logged, and also yields null.
     */
    public Channel getItem(int index) {
        try {
            if (channels != null && index < channels.size()) {
                return channels.get(index);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getItem", e);
        }
        return null;
    }

    /**
     * Callers call this once a load-more request has finished. Until then, scrolling never asks
     * for more items again.
     */
    public void resetLoading() {
        this.loadingMore = false;
    }

    public void setLoadMoreListener(Callback loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setItemClickListener(ProgressListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setFavouriteListener(FavouriteListener favouriteListener) {
        this.favouriteListener = favouriteListener;
    }

    /**
     * Zero when no list has been set.
     */
    @Override
    public int getItemCount() {
        try {
            if (channels != null) {
                return channels.size();
            }
        } catch (Exception e) {
            Logger.error(TAG, "getItemCount", e);
        }
        return 0;
    }

    /**
     * Type 1 is a channel row and type 0 a progress row, so a null list entry is drawn as a
     * progress spinner.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            if (channels != null && position < channels.size() && channels.get(position) != null) {
                return 1;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getItemViewType", e);
        }
        return 0;
    }

    /**
     * Only channel rows are filled; progress rows carry no data.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof ChannelViewHolder) {
                Channel channel = channels.get(position);

                String subName = channel.buildSubtitle();
                String loc = channel.buildLocation();
                String bit = channel.buildBitrate();

                ((ChannelViewHolder) holder).nameView.setText(channel.name);
                // An empty subtitle or location hides its view. An empty bitrate only clears its
                // text, so that view keeps its space.
                if (subName == null || subName.length() == 0) {
                    ((ChannelViewHolder) holder).descView.setVisibility(View.GONE);
                } else {
                    ((ChannelViewHolder) holder).descView.setVisibility(View.VISIBLE);
                    ((ChannelViewHolder) holder).descView.setText(subName);
                }
                if (loc == null || loc.length() == 0) {
                    ((ChannelViewHolder) holder).desc2View.setVisibility(View.GONE);
                } else {
                    ((ChannelViewHolder) holder).desc2View.setVisibility(View.VISIBLE);
                    ((ChannelViewHolder) holder).desc2View.setText(loc);
                }
                if (bit == null || bit.length() == 0) {
                    ((ChannelViewHolder) holder).desc3View.setText("");
                } else {
                    ((ChannelViewHolder) holder).desc3View.setText(bit);
                }

                ((ChannelViewHolder) holder).channel = channel;
                ((ChannelViewHolder) holder).position = position;

                // An empty or missing cover takes the initials path, which draws a new random
                // colour on each bind, so a channel's colour can change when its row is rebound.
                if (channel.cover == null || channel.cover.length() == 0) {
                    // No cover image: show the channel's initials on a random color
                    int color = ColorGenerator.MATERIAL.getRandomColor();

                    String initials = ShortNames.buildShortName(channel.name);
                    // Falls back to the first character of the name. An empty name throws here,
                    // and the rest of this bind, including the ad, is skipped after logging.
                    if (initials == null || initials.length() == 0) {
                        initials = channel.name.substring(0, 1);
                    }

                    TextDrawable textDrawable = TextDrawable.builder().build(initials, color);
                    // A cover still loading for the channel this row showed before would later
                    // replace the initials, so it is cancelled.
                    Picasso.with(context).cancelRequest(((ChannelViewHolder) holder).avatarView);
                    ((ChannelViewHolder) holder).avatarView.setImageDrawable(textDrawable);
                } else {
                    // Loading into the same ImageView replaces any earlier request for it. A
                    // recycled row therefore ends up with only its current channel's cover.
                    Picasso.with(context).load(channel.cover)
                            .placeholder(placeholderDrawable).into(((ChannelViewHolder) holder).avatarView);
                }

                // The ad block is bound after the channel content, on every bind of a channel row.
                displayAds(holder, position);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onBindViewHolder", e);
        }
    }

    /**
     * viewType 1 inflates a channel row, and any other value a progress row. It returns null only
     * when inflation throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            if (viewType == 1) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.app__adapter_channel_item, parent, false);
                return new ChannelViewHolder(itemView);
            }
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app__adapter_progress_item, parent, false);
            return new ProgressViewHolder(itemView);
        } catch (Exception e) {
            Logger.error(TAG, "onCreateViewHolder", e);
        }
        return null;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public CircleProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (CircleProgressBar) itemView.findViewById(R.id.zlr__adapter_progress_bar);
        }

    }

    /**
     * Non-static, so its click handlers can reach the adapter's listeners, list, context and
     * shared dialog.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {

        public View contentView;

        public ImageView avatarView;

        public TextView nameView;

        public TextView descView;

        public TextView desc2View;

        public TextView desc3View;

        public ImageView menuButton;

        public View adsView;

        public RelativeLayout adsNetwork;

        public RelativeLayout adsCover;

        public RelativeLayout adsLogo;

        public TextView adsTitle;

        public TextView adsBody;

        public TextView adsAction;

        /**
         * Set on each bind to the channel shown in this row.
         */
        public Channel channel;

        /**
         * Set on each bind. Both click handlers read this field instead of asking the adapter, so
         * they use the position from the latest bind.
         */
        public int position;

        public ChannelViewHolder(View itemView) {
            super(itemView);

            contentView = itemView.findViewById(R.id.app__adapter_channel_content);
            avatarView = (ImageView) itemView.findViewById(R.id.app__adapter_channel_item_avatar);
            nameView = (TextView) itemView.findViewById(R.id.app__adapter_channel_item_name);
            descView = (TextView) itemView.findViewById(R.id.app__adapter_channel_item_desc);
            desc2View = (TextView) itemView.findViewById(R.id.app__adapter_channel_item_desc2);
            desc3View = (TextView) itemView.findViewById(R.id.app__adapter_channel_item_desc3);
            menuButton = (ImageView) itemView.findViewById(R.id.app__adapter_channel_item_menu);

            adsView = itemView.findViewById(R.id.app__adapter_genre_ads);
            adsNetwork = (RelativeLayout) itemView.findViewById(R.id.app__adapter_genre_ads_network);
            adsCover = (RelativeLayout) itemView.findViewById(R.id.app__adapter_genre_ads_cover);
            adsLogo = (RelativeLayout) itemView.findViewById(R.id.app__adapter_genre_ads_logo);
            adsTitle = (TextView) itemView.findViewById(R.id.app__adapter_genre_ads_title);
            adsBody = (TextView) itemView.findViewById(R.id.app__adapter_genre_ads_body);
            adsAction = (TextView) itemView.findViewById(R.id.app__adapter_genre_ads_action);

            // A tap on the row content sends the stored position, not the channel, to the click
            // listener.
            contentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        if (itemClickListener != null) {
                            itemClickListener.onProgress(position);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onClick", e);
                    }
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The menu looks up the channel in the list at tap time, using the stored
                        // position.
                        Channel channel = channels.get(position);

                        if (menuDialog == null) {
                            menuDialog = new MenuDialog(context);
                        }
                        menuDialog.setChannel(channel);
                        menuDialog.setListener(menuListener);
                        menuDialog.show();
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.error(TAG, "onClick", e);
                    }
                }
            });
        }
    }

    /**
     * A concrete class with empty methods, so callers override only what they need. It is called
     * after the repository change and before the toast.
     */
    public static class FavouriteListener {

        public void onAddFavourite(Channel channel) {

        }

        public void onRemoveFavourite(Channel channel) {

        }

    }

}
