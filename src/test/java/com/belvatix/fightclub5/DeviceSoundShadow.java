package com.belvatix.fightclub5;

import android.content.Context;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's media player opens no sound it wasn't told about; a device opens the app's raw
 * sounds. This lets every roll sound open and play for its length.
 */
@Implements(MediaPlayer.class)
public class DeviceSoundShadow extends ShadowMediaPlayer {
    @Implementation
    protected static MediaPlayer create(Context context, int resId) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        return ShadowMediaPlayer.create(context, resId);
    }
}
