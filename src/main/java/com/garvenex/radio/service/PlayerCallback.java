/*
 * Abstract base for player event listeners. Every method has an empty body, so a subclass
 * overrides only the events it needs: playback start, pause, stop or error, channel and metadata
 * changes, buffering progress, error codes, and reaching the next or previous limit.
 */
package com.garvenex.radio.service;

import io.vov.vitamio.MediaPlayer;

import com.garvenex.radio.model.Channel;

public abstract class PlayerCallback {

    public void onNextLimitReached() {

    }

    public void onPlayerErrorCode(int errorCode) {

    }

    public void onChannelChanged(Channel channel) {

    }

    /**
     * Called with the channel whose metadata changed, plus its stream's artist and title.
     */
    public void onChannelMetaChanged(Channel channel, String artist, String title) {

    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    public void onPrevLimitReached() {

    }

    public void onPlayBegin(Channel channel) {

    }

    public void onPlayPause(Channel channel) {

    }

    public void onPlayStop(Channel channel) {

    }

    public void onPlayError(Channel channel) {

    }

}
