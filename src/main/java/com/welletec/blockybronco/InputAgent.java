/*
 * Turns Android touch events into records holding a pointer id, an action code, a position scaled
 * to the view, the previous position and a time in seconds, and appends them to a list supplied
 * through useChannel. processMotionEvent tracks every pointer that is down in a SparseArray keyed
 * by pointer id, and enqueues code 0 when a pointer goes down, 1 when it is released and 2 when it
 * moves. Records come from a pool preallocated with 32 entries, and handing a filled channel back
 * to useChannel returns its records to that pool. The lock guards the channel and the pool, and
 * setMultiTouchEnabled defers its change by posting it to AppGlobals.handler.
 */
package com.welletec.blockybronco;

import android.os.SystemClock;
import android.support.annotation.Keep;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.welletec.fatapptrunk.AppGlobals;

import java.util.ArrayList;
import java.util.List;

class InputAgent {

    /**
     * Spare records: enqueueRecord takes from the end and allocates when the pool is empty, and
     * useChannel adds back every record of the list it receives, so the pool can grow past 32.
     */
    private final List<TouchRecord> recordPool;

    /**
     * Fields shared by tracked pointers and queued records; copyValuesFrom copies all five, which
     * is how a record snapshots a point.
     */
    private class TouchValues {
        @Keep float X;
        @Keep float Y;
        @Keep float prevX;
        @Keep float prevY;
        @Keep double time;

        void copyValuesFrom(TouchValues vals) {
            X = vals.X;
            Y = vals.Y;
            prevX = vals.prevX;
            prevY = vals.prevY;
            time = vals.time;
        }
    }

    private class TouchRecord extends TouchValues {
        @Keep int id;
        @Keep int action;
    }

    private class TouchPoint extends TouchValues {
        /**
         * False means the pointer is tracked but no records are sent for it.
         */
        boolean active;

        void copyFrom(TouchPoint vals) {
            super.copyValuesFrom(vals);
            active = vals.active;
        }

        void updateFromEvent(MotionEvent me, int index) {
            X = scaleX * me.getX(index);
            // With scaleY = -1/height, a height of 1000 and y = 250 give 1 - 0.25 = 0.75; y = 0
            // maps to 1.0 and y = height maps to 0.0.
            Y = 1.0f + scaleY * me.getY(index); // Flip Y to suit Unity and put top at 1.0f
            // getEventTime is in milliseconds, so 12345 becomes 12.345 seconds.
            time = (double)me.getEventTime() / 1000.0;
        }

        void updateFromPointer(MotionEvent me, int id) {
            int index = me.findPointerIndex(id);
            // If the pointer is not in this event, the point keeps its last values.
            if(index != -1)
                updateFromEvent(me, index);
        }

        /**
         * Called before updateFromEvent so prevX and prevY hold the position before the update.
         */
        void savePrevious() {
            prevX = X;
            prevY = Y;
        }
    }

    private final Object lock = new Object();
    /**
     * While null, enqueueRecord drops every record.
     */
    private List<TouchRecord> channel = null;
    private boolean multiTouchEnabled = false;
    /**
     * Until setScreenSize runs, X stays in pixels and Y is 1 minus the pixel row.
     */
    private float scaleX = 1.0f;
    private float scaleY = -1.0f;
    /**
     * Holds every pointer that is down, inactive ones included, so later events for them can be
     * matched.
     */
    private SparseArray<TouchPoint> activePointers = new SparseArray<>(8); // Keyed by pointer.Id
    /**
     * Spare point used to build a candidate move; it is swapped with the stored point when the
     * move is kept.
     */
    private TouchPoint scratchPoint = new TouchPoint(); // Saves deleting and recreating.

    InputAgent() {
        recordPool = new ArrayList<>(32);
        for(int i = 0; i < 32; i++)
            recordPool.add(new TouchRecord());
    }

    @Keep
    public static List newChannel() {
    	return new ArrayList<TouchRecord>();
    }

    /**
     * Returns every record in the given list to the pool and clears the list before installing it,
     * so recording restarts into an empty list; passing null stops recording.
     */
    @Keep
    public void useChannel(List<TouchRecord> channel) {
        synchronized(lock) {
	        if(channel != null) {
	            recordPool.addAll(channel);
	            channel.clear();
	        }
            this.channel = channel;
        }
    }

    void setScreenSize(int nx, int ny) {
        // For a width of 1080, scaleX is about 0.000926, so x = 540 maps to 0.5.
        scaleX = 1.0f / nx;
        scaleY = -1.0f / ny; // Flip Y to suit Unity
    }

    /**
     * Runs two switches over the masked action: the first starts or ends pointers, and the second
     * refreshes positions on moves and for the remaining pointers on pointer down or up. Always
     * returns true.
     */
    boolean processMotionEvent(MotionEvent me) {
        int action = me.getActionMasked();
        boolean moved = false;
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Get pointer index and id
                int index = 0; // ACTION_DOWN
                if (action == MotionEvent.ACTION_POINTER_DOWN) // Additional pointers
                    index = me.getActionIndex();
                int id = me.getPointerId(index);

                TouchPoint point = new TouchPoint();
                point.updateFromEvent(me, index);
                // A new point starts with its previous position equal to its current one.
                point.savePrevious();

                // The active flag prevents sending touch starts for missed or ignored multi-touch events.
                if (id == 0 || multiTouchEnabled) { // Main pointer, or multi-touch enabled...
                    point.active = true;
                    enqueueRecord(id, 0, point);
                }

                // Always put pointer into the set
                activePointers.put(id, point);
                break;
            }
            // Releases every active pointer with code 1, then empties the map. updateFromPointer
            // does not call savePrevious, so prevX and prevY keep the position from the last move.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Deal with all active points in one go.
                int size = activePointers.size();
                for(int i = 0; i < size; i++) {
                    int id = activePointers.keyAt(i);
                    TouchPoint point = activePointers.valueAt(i);
                    if(point.active) {
                        moved = true;
                        point.updateFromPointer(me, id);
                        enqueueRecord(id, 1, point);
                    }
                }
                activePointers.clear();
                break;
            // Releases only the lifted pointer and removes it before the second switch, so it gets
            // no move record from this event.
            case MotionEvent.ACTION_POINTER_UP: {
                int index = me.getActionIndex();
                int id = me.getPointerId(index);
                TouchPoint point = activePointers.get(id);
                if (point != null) {
                    if (point.active) {
                        point.savePrevious();
                        point.updateFromEvent(me, index);
                        enqueueRecord(id, 1, point);
                    }
                    activePointers.remove(id);
                }
                break;
            }
            default:
                break;
        }
        // On ACTION_POINTER_DOWN the new pointer was just built from this same event, so its time
        // is unchanged and the filter below skips it.
        switch(action) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                // Iterate by index, swapping updated points into the set in place.
                int size = activePointers.size();
                for (int i = 0; i < size; i++) {
                    int id = activePointers.keyAt(i);
                    int index = me.findPointerIndex(id);
                    if (index != -1) {
                        TouchPoint point = activePointers.valueAt(i);
                        if (point.active) {
                            scratchPoint.copyFrom(point);
                            scratchPoint.savePrevious();
                            scratchPoint.updateFromEvent(me, index);
                            // Filter out zero-time moves, and identical (probably stationary) moves
                            if(scratchPoint.time != point.time && (scratchPoint.X != point.X || scratchPoint.Y != point.Y)) {
                                // Valid move: store the updated point and reuse the old one as scratch.
                                TouchPoint p = scratchPoint;
                                // The kept point replaces the stored one and the old object
                                // becomes the next scratch point, so a move needs no allocation.
                                activePointers.setValueAt(i, p);
                                scratchPoint = point;
                                if(!moved)
                                    moved = true;
                                enqueueRecord(id, 2, p);
                            }
                        } else { // Not active point - just update.
                            // Inactive pointers still get fresh positions, but no record is sent.
                            point.savePrevious();
                            point.updateFromEvent(me, index);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Does nothing when no channel is set; otherwise it takes a record from the end of the pool or
     * allocates one, copies the point into it and appends it.
     */
    private void enqueueRecord(int id, int action, TouchPoint point) {
        synchronized(lock) {
            if(channel != null) {
                TouchRecord record = recordPool.isEmpty() ? new TouchRecord() : recordPool.remove(recordPool.size() - 1);
                record.copyValuesFrom(point);
                record.id = id;
                record.action = action;
                channel.add(record);
            }
        }
    }

    /**
     * Posts the change to AppGlobals.handler, so the flag changes only when the runnable runs.
     * Turning multi-touch off sends a release for each active pointer other than id 0 and marks it
     * inactive, so its later events send nothing; pointer 0 keeps running.
     */
    @Keep
    public void setMultiTouchEnabled(final boolean enabled) {
        Runnable runnable = new Runnable() { // Note, using Runnable.run will not create a new thread.

            @Override
            public void run() {
                if (multiTouchEnabled != enabled) {
                    // If we're turning it off, end any active multi-touch points.
                    if (!enabled) {
                        int size = activePointers.size();
                        double time = 0.0d;
                        boolean timeDone = false;
                        for (int i = 0; i < size; i++) {
                            int id = activePointers.keyAt(i);
                            TouchPoint p = activePointers.valueAt(i);
                            // Unity action 1 = release
                            if (id != 0 && p.active) {
                                if (!timeDone) {
                                    // Read once so every release in this pass shares one
                                    // timestamp, in the same uptime base as MotionEvent event
                                    // times, converted to seconds.
                                    time = (double) SystemClock.uptimeMillis() / 1000.0d;
                                    timeDone = true;
                                }
                                p.time = time;
                                enqueueRecord(id, 1, p);
                                p.active = false;
                            }
                        }
                    }
                    multiTouchEnabled = enabled;
                }
            }
        };
		AppGlobals.handler.post(runnable);
    }
}
