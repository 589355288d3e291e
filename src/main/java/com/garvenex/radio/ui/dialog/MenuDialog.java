/*
 * Shows a channel card (name, description, location, bitrate, cover and favourite state) above
 * three actions: add to favourites, remove from favourites and add a shortcut. The card is filled
 * in show() from the channel given to setChannel, so that call must come first. The favourite
 * state is read from ChannelRepository on each show, and only one of the add and remove rows is
 * visible. A tap closes the dialog and passes the same channel to the MenuListener.
 */
package com.garvenex.radio.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.log.Logger;
import com.squareup.picasso.Picasso;
import com.garvenex.radio.R;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.model.Channel;

public class MenuDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = MenuDialog.class.getSimpleName();

    /**
     * Read in show() and passed to every callback; if setChannel was never called it stays null
     * and show() displays the layout unfilled.
     */
    private Channel channel = null;
    private MenuListener listener = null;

    public MenuDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        try {
            setContentView(R.layout.app__dialog_menu);
            setCancelable(true);

            findViewById(R.id.app__dialog_menu_add_favourite).setOnClickListener(this);
            findViewById(R.id.app__dialog_menu_remove_favourite).setOnClickListener(this);
            findViewById(R.id.app__dialog_menu_add_shortcut).setOnClickListener(this);

            resizeWindow();
        } catch (Exception e) {
            Logger.error(TAG, "initView", e);
        }
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.app__dialog_menu_add_favourite) {
                // Each action closes the dialog first, then passes the stored channel, which may
                // be null.
                this.dismiss();
                if (listener != null) {
                    listener.onAddFavourite(channel);
                }
            } else if (id == R.id.app__dialog_menu_remove_favourite) {
                this.dismiss();
                if (listener != null) {
                    listener.onRemoveFavourite(channel);
                }
            } else if (id == R.id.app__dialog_menu_add_shortcut) {
                this.dismiss();
                if (listener != null) {
                    listener.onAddShortcut(channel);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    @Override
    public void show() {
        try {
            if (channel != null) {
                ImageView ivAvatar = (ImageView) findViewById(R.id.app__adapter_channel_item_avatar);
                TextView tvName = (TextView) findViewById(R.id.app__adapter_channel_item_name);
                TextView tvDesc1 = (TextView) findViewById(R.id.app__adapter_channel_item_desc);
                TextView tvDesc2 = (TextView) findViewById(R.id.app__adapter_channel_item_desc2);
                TextView tvDesc3 = (TextView) findViewById(R.id.app__adapter_channel_item_desc3);
                ImageView ivMenu = (ImageView) findViewById(R.id.app__adapter_channel_item_menu);

                // Joins zone and category with ", ", skipping null or empty values: "News" and
                // "Talk" give "News, Talk", and a null zone with "Talk" gives "Talk".
                StringBuilder descText = new StringBuilder();
                String[] descs = new String[]{channel.zone, channel.category};
                for (String desc : descs) {
                    if (desc != null && desc.length() != 0) {
                        if (descText.length() != 0) {
                            descText.append(", ");
                        }
                        descText.append(desc);
                    }
                }

                // Same joining over language, city and state; a separator is added only once some
                // text is already there.
                StringBuilder locationText = new StringBuilder();
                String[] locations = new String[]{channel.lang, channel.city, channel.state};
                for (String location : locations) {
                    if (location != null && location.length() != 0) {
                        if (locationText.length() != 0) {
                            locationText.append(", ");
                        }
                        locationText.append(location);
                    }
                }

                // A zero bitrate leaves the third line empty; 128 becomes "128kbps".
                String bitrateText = "";
                if (channel.bitrate != 0) {
                    bitrateText = String.valueOf(channel.bitrate) + "kbps";
                }

                tvName.setText(channel.name);
                // Empty lines are set to GONE rather than left blank, so they take no space in the
                // card.
                if (descText.length() == 0) {
                    tvDesc1.setVisibility(View.GONE);
                } else {
                    tvDesc1.setVisibility(View.VISIBLE);
                    tvDesc1.setText(descText.toString());
                }
                if (locationText.length() == 0) {
                    tvDesc2.setVisibility(View.GONE);
                } else {
                    tvDesc2.setVisibility(View.VISIBLE);
                    tvDesc2.setText(locationText.toString());
                }
                tvDesc3.setText(bitrateText);

                // Without a cover URL the avatar keeps the image the layout gives it; with one,
                // Picasso shows the placeholder until the image loads.
                if (channel.cover != null && !channel.cover.isEmpty()) {
                    Picasso.with(getContext()).load(channel.cover).placeholder(R.drawable.zlr__ic_home_channel).into(ivAvatar);
                }

                ChannelRepository channelRepository = ChannelRepository.getInstance(getContext());
                // A channel stored in the repository under this id counts as a favourite: it gets
                // the filled icon, and the remove row replaces the add row.
                Channel favourite = channelRepository.getChannel(channel.id);
                if (favourite != null) {
                    ivMenu.setImageResource(R.drawable.zlr__ic_favourite_filled);
                    findViewById(R.id.app__dialog_menu_add_favourite).setVisibility(View.GONE);
                    findViewById(R.id.app__dialog_menu_remove_favourite).setVisibility(View.VISIBLE);
                } else {
                    ivMenu.setImageResource(R.drawable.zlr__ic_home_favourite);
                    findViewById(R.id.app__dialog_menu_add_favourite).setVisibility(View.VISIBLE);
                    findViewById(R.id.app__dialog_menu_remove_favourite).setVisibility(View.GONE);
                }
            }
            // Called after filling, so the card is up to date when the dialog appears; it is also
            // reached when channel is null.
            super.show();
        } catch (Exception e) {
            Logger.error(TAG, "show", e);
        }
    }

    /**
     * A class with empty methods rather than an interface, so callers override only the actions
     * they handle.
     */
    public static class MenuListener {

        public void onAddFavourite(Channel channel) {
            // do nothing
        }

        public void onRemoveFavourite(Channel channel) {
            // do nothing
        }

        public void onAddShortcut(Channel channel) {
            // do nothing
        }
    }
}
