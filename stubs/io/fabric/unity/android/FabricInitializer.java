// Stand-in for Fabric's crash reporting start for Unity games: the start does nothing here.
package io.fabric.unity.android;

import android.content.Context;

public class FabricInitializer {
    public enum Caller { Android }

    /**
     * Empty here, unlike Fabric, which starts crash reporting.
     */
    public static void initializeFabric(Context context, Caller caller) {
    }
}
