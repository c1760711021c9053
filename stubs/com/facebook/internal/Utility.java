// Stand-in for the analytics SDK's utilities: the name of an activity.
package com.facebook.internal;

import android.content.Context;

public final class Utility {
    public static String getActivityName(Context context) { return context.getClass().getSimpleName(); }
}
