/*
 * Checks that touches on InputUnityPlayer are written as records into the channel InputAgent is
 * given, with positions scaled to the view and times in seconds. read and value get the records
 * back by reflection, so the test relies on the field names id, action, X, Y and time rather than
 * on getters. Turning multi-touch off writes releases for the other pointers into the channel then
 * in use, and a null channel drops events.
 */
package com.welletec.blockybronco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputAgentTest {

    /**
     * Builds an event at the given time in ms, with each pointer's id equal to its index,
     * precision 1 and no flags.
     */
    private static MotionEvent event(int action, long time, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(0, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Reads a record as the game does: "id action X Y". */
    private static List<String> read(List<?> channel) throws Exception {
        List<String> out = new ArrayList<>();
        for (Object record : channel) {
            out.add(value(record, "id") + " " + value(record, "action") + " " + value(record, "X") + " " + value(record, "Y"));
        }
        return out;
    }

    /**
     * Walks up the superclasses until one declares the field, so fields inherited from a base
     * record class are found too.
     */
    private static Object value(Object record, String name) throws Exception {
        Class<?> type = record.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(record);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void touchesArriveScaledInTheChannelAndMultiTouchOffReleasesOthers() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        InputUnityPlayer player = (InputUnityPlayer) activity.unityPlayer;
        // The 800 by 400 size sets the scale: x is divided by 800, and y is divided by 400 and
        // then taken from 1.
        player.layout(0, 0, 800, 400);

        List channel = InputAgent.newChannel();
        activity.mInputAgent.useChannel(channel);
        activity.mInputAgent.setMultiTouchEnabled(true);
        // Idling lets any work these calls posted to the main thread run before the first touch.
        shadowOf(Looper.getMainLooper()).idle();

        player.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, new float[][] {{400, 100}}));
        player.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20,
                new float[][] {{400, 100}, {200, 300}}));
        player.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 30, new float[][] {{600, 200}, {200, 300}}));
        // Y counts from the bottom: (400, 100) gives 400/800 = 0.5 and 1 - 100/400 = 0.75. The
        // pointer-down is recorded as a down (0) for pointer 1, and the move only for pointer 0,
        // the one that moved.
        assertEquals(List.of("0 0 0.5 0.75", "1 0 0.25 0.25", "0 2 0.75 0.5"), read(channel));
        assertEquals(0.03, (double) value(channel.get(2), "time"), 1e-9);       // the event's 30 ms, in seconds

        List next = InputAgent.newChannel();
        activity.mInputAgent.useChannel(next);
        // Turning multi-touch off while pointer 1 is down writes an up (1) for it into the new
        // channel at its last position, while pointer 0 stays down.
        activity.mInputAgent.setMultiTouchEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1 1 0.25 0.25"), read(next));

        // The up then ends pointer 0 only, at its last position (0.75, 0.5), since pointer 1 was
        // already released.
        player.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 40, new float[][] {{600, 200}, {200, 300}}));
        assertEquals(List.of("1 1 0.25 0.25", "0 1 0.75 0.5"), read(next));

        // With no channel, events are dropped, so next keeps its two records.
        activity.mInputAgent.useChannel(null);
        player.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, new float[][] {{0, 0}}));
        assertEquals(2, next.size());
    }
}
