package com.alleren.flashlightneeded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void registerClickSound() {
        // Host set-up: Robolectric's MediaPlayer.create needs to know the raw resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.alleren.flashlightneeded/" + R.raw.butonclick),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensTheMainScreen() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alleren.flashlightneeded");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity activity = start();
        ImageView flashlight = activity.findViewById(R.id.flashlight);
        assertEquals(R.mipmap.off, (int) flashlight.getTag());
        assertEquals(R.mipmap.off, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        assertTrue(activity.findViewById(R.id.seekbar_progress) instanceof TextView);
        assertTrue(activity.findViewById(R.id.ad_ly) instanceof LinearLayout);
    }
}
