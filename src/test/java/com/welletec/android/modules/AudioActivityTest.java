/*
 * Checks that AudioActivity gets the audio service through its Application. A recording
 * application, installed through Config, notes each audio lookup, and the test expects exactly one
 * lookup for one activity request and the same object back.
 */
package com.welletec.android.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = AudioActivityTest.RecordingApplication.class)
public class AudioActivityTest {
    /** Notes each audio service lookup that reaches the application. */
    public static class RecordingApplication extends Application {
        final List<Object> audioLookups = new ArrayList<>();

        @Override
        public Object getSystemService(String name) {
            // The real service is still returned, so recording only observes the lookup.
            Object service = super.getSystemService(name);
            if (Context.AUDIO_SERVICE.equals(name)) audioLookups.add(service);
            return service;
        }
    }

    @Test
    public void audioServiceComesFromTheApplication() {
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class).setup().get();
        RecordingApplication application = (RecordingApplication) activity.getApplication();
        // Drops lookups made while the activity was set up, so only the request below counts.
        application.audioLookups.clear();
        Object audio = activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(1, application.audioLookups.size());
        assertSame(application.audioLookups.get(0), audio);
    }
}
