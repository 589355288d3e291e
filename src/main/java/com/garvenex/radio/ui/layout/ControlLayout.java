/*
 * An Android control bar that inflates its own child views and keeps references to them. It sends
 * taps on four of those views to one ControlListener. Callers set what the bar shows through its
 * public methods: the play or pause icon, the favourite icon, opening and error messages, the
 * channel text and a rotating cover disc. Most methods catch and log any exception, so a view that
 * failed to load leads to a logged error rather than a crash. Clicks are dropped until a listener
 * is set.
 */
package com.garvenex.radio.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.log.Logger;
import com.squareup.picasso.Picasso;
import com.garvenex.radio.R;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.ui.control.CircularImageView;

public class ControlLayout extends RelativeLayout implements View.OnClickListener {

    private final static String TAG = "ControlLayout";
    /**
     * Each constructor assigns this before calling initViews, which needs it to inflate the
     * layout.
     */
    private LayoutInflater inflater = null;
    /**
     * The view references below are found once in initViews. Any that were not reached because
     * initViews threw stay null.
     */
    private ImageView playPauseButton = null;
    private ImageView favouriteButton = null;
    private ImageView closeButton = null;
    private TextView nameView = null;
    private TextView descView = null;
    private View errorView = null;
    private View openingView = null;

    /**
     * There is one callback per clickable child, and each is called from onClick on the UI thread.
     */
    public interface ControlListener {
        void onPlayPauseClick();
        void onCloseClick();
        void onFavouriteClick();
        void onMainClick();
    }

    /**
     * This stays null until setControlListener is called, and onClick ignores taps while it is
     * null.
     */
    private ControlListener listener = null;

    public ControlLayout(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        initViews();
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        initViews();
    }

    public ControlLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        initViews();
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this view, so the
     * findViewById calls that follow can find them. If any step throws, the remaining lookups and
     * click registrations are skipped and only the exception is logged.
     */
    private void initViews() {
        try {
            inflater.inflate(R.layout.app__layout_control, this, true);
            nameView = (TextView) findViewById(R.id.zlr__layout_player_name);
            descView = (TextView) findViewById(R.id.zlr__layout_player_desc);
            playPauseButton = (ImageView) findViewById(R.id.app__control_bar_play_pause);
            playPauseButton.setOnClickListener(this);
            favouriteButton = (ImageView) findViewById(R.id.zlr__layout_player_favourite);
            favouriteButton.setOnClickListener(this);
            closeButton = (ImageView) findViewById(R.id.app__control_bar_close);
            closeButton.setOnClickListener(this);
            errorView = findViewById(R.id.zlr__layout_player_error);
            openingView = findViewById(R.id.zlr__layout_player_opening);
            findViewById(R.id.zlr__control_main).setOnClickListener(this);
        } catch (Exception e) {
            Logger.error(TAG, "initViews", e);
        }
    }

    /**
     * This only swaps the icon. No play state is kept here, so callers must pair it with
     * showPauseButton themselves.
     */
    public void showPlayButton() {
        try {
            playPauseButton.setImageResource(R.drawable.zlr__ic_control_play_selector);
        } catch (Exception e) {
            Logger.error(TAG, "showPlayButton", e);
        }
    }

    /**
     * Sets the cover, the favourite icon and the disc rotation for one channel. A null channel
     * gets the default disc and leaves the favourite icon unchanged.
     */
    public void bindChannel(Channel channel, boolean setDiscRotate) {
        try {
            CircularImageView discView = (CircularImageView) findViewById(R.id.app__control_disc);
            if (channel != null && channel.cover != null && channel.cover.length() != 0) {
                Picasso.with(getContext()).load(channel.cover).placeholder(R.drawable.app__ic_disc).into(discView);
            } else {
                // Cancelling the pending Picasso request stops a slow load for an earlier channel
                // from later replacing the default disc.
                Picasso.with(getContext()).cancelRequest(discView);
                discView.setImageResource(R.drawable.app__ic_disc);
            }
            if (channel != null) {
                // Channels not stored yet can be added to the favourites
                if (ChannelRepository
                        .getInstance(getContext())
                        .getChannel(channel.id) == null) {
                    showFavouriteButton();
                } else {
                    showUnFavouriteButton();
                }
            }
            // This repeats what setDiscRotate does, so one call can switch channel and rotation
            // together.
            if (setDiscRotate) {
                discView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.app__rotate_cicle));
            } else {
                discView.clearAnimation();
            }
        } catch (Exception e) {
            Logger.error(TAG, "bindChannel", e);
        }
    }

    /**
     * Joins the trimmed name and description with " - ", adding the separator only when both parts
     * are non-empty, and writes the result into the description view. For example, name " Jazz  FM
     * " and desc "Live" give "Jazz FM - Live". replace changes each non-overlapping pair of spaces
     * once, so four spaces become two.
     */
    public void setChannelInfo(final String name, final String desc) {
        try {
            final StringBuilder infoBuilder = new StringBuilder();
            if (name != null && name.length() != 0) {
                infoBuilder.append(name.trim().replace("  ", " "));
            }
            if (desc != null && desc.length() != 0) {
                final String infoDesc = desc.trim().replace("  ", " ");
                if (infoBuilder.length() != 0) {
                    infoBuilder.append(" - ");
                }
                infoBuilder.append(infoDesc);
            }
            final String channelDesc = infoBuilder.toString();
            descView.setText(channelDesc);
            // An empty result hides the view, so an empty line takes no space.
            if (channelDesc.length() == 0) {
                descView.setVisibility(View.GONE);
            } else {
                descView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error(TAG, "setChannelInfo", e);
        }
    }

    public void showPauseButton() {
        try {
            playPauseButton.setImageResource(R.drawable.zlr__ic_control_pause);
        } catch (Exception e) {
            Logger.error(TAG, "showPauseButton", e);
        }
    }

    public void showFavouriteButton() {
        try {
            favouriteButton.setImageResource(R.drawable.zlr__ic_drawer_favourite);
        } catch (Exception e) {
            Logger.error(TAG, "showFavouriteButton", e);
        }
    }

    public void showUnFavouriteButton() {
        try {
            favouriteButton.setImageResource(R.drawable.zlr__ic_favourite_white_fill);
        } catch (Exception e) {
            Logger.error(TAG, "showUnFavouriteButton", e);
        }
    }

    public void showOpeningMessage() {
        try {
            openingView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.error(TAG, "showOpeningMessage", e);
        }
    }

    public void hideOpeningMessage() {
        try {
            openingView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error(TAG, "hideOpeningMessage", e);
        }
    }

    public void showErrorMessage() {
        try {
            errorView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.error(TAG, "showErrorMessage", e);
        }
    }

    public void hideErrorMessage() {
        try {
            errorView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error(TAG, "hideErrorMessage", e);
        }
    }

    /**
     * Picks a callback by the clicked view's id. Ids not registered in initViews are ignored.
     */
    @Override
    public void onClick(View view) {
        try {
            final int id = view.getId();
            if (listener != null) {
                if (id == R.id.zlr__control_main) {
                    listener.onMainClick();
                } else if (id == R.id.app__control_bar_play_pause) {
                    listener.onPlayPauseClick();
                } else if (id == R.id.zlr__layout_player_favourite) {
                    listener.onFavouriteClick();
                } else if (id == R.id.app__control_bar_close) {
                    listener.onCloseClick();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    /**
     * Unlike setChannelInfo, this applies the text as given, without trimming or joining. With a
     * null desc, the length check throws and the exception is only logged, so visibility keeps its
     * previous state.
     */
    public void setChannelDesc(String desc) {
        try {
            descView.setText(desc);
            if (desc.length() == 0) {
                descView.setVisibility(View.GONE);
            } else {
                descView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error(TAG, "setChannelDesc", e);
        }
    }

    /**
     * There is no try/catch here, so if nameView was never found the exception reaches the caller.
     */
    public void setChannelName(String name) {
        nameView.setText(name);
    }

    public void setControlListener(final ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Each start loads a new animation instance, so calling this with true again restarts the
     * rotation from the beginning.
     */
    public void setDiscRotate(boolean setDiscRotate) {
        try {
            CircularImageView discView = (CircularImageView) findViewById(R.id.app__control_disc);
            if (setDiscRotate) {
                discView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.app__rotate_cicle));
            } else {
                discView.clearAnimation();
            }
        } catch (Exception e) {
            Logger.error(TAG, "setDiscRotate", e);
        }
    }
}
