package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;

/**
 * A listener that ignores every callback; subclasses override the ones they need.
 */
public class LifecycleAdapter implements LifecycleListener {
    /**
     * These bodies do nothing, so a subclass has no need to call super.
     */
    @Override public void onCreate(Bundle savedInstanceState) {}
    @Override public void onResume() {}
    @Override public void onPause() {}
    @Override public void onDestroy() {}
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
