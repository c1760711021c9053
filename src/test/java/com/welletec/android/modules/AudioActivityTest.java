package com.welletec.android.modules;

import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    @Test
    public void audioServiceComesFromTheApplication() {
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class).setup().get();
        assertSame(activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE),
                activity.getSystemService("audio"));
    }
}
