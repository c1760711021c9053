// Stand-in for Fabric's crash reporting start for Unity games: it only notes that it was started.
package io.fabric.unity.android;

import android.content.Context;

public class FabricInitializer {
    public enum Caller { Android }

    public static Caller startedBy;

    public static void initializeFabric(Context context, Caller caller) {
        startedBy = caller;
    }
}
