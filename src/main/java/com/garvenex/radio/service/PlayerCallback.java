package com.garvenex.radio.service;

import io.vov.vitamio.MediaPlayer;

import com.garvenex.radio.model.Channel;

/**
 * Every callback has an empty body, so a subclass overrides only the events it cares about.
 */
public abstract class PlayerCallback {

    public void onPlayerStart() {

    }

    public void onBufferingUpdate(int percent) {

    }

    public void onChannelChanged(Channel channel) {

    }

    /**
     * Called with the channel whose metadata changed, plus the changed key and its new value.
     */
    public void onChannelMetaChanged(Channel channel, String key, String value) {

    }

    public void onPlayerInfo(MediaPlayer mp, int what) {

    }

    public void onPlayerStop() {

    }

    public void onPlayBegin(Channel channel) {

    }

    public void onPlayPause(Channel channel) {

    }

    public void onPlayResume(Channel channel) {

    }

    public void onPlayEnd(Channel channel) {

    }

}
