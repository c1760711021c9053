package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;

/**
 * The player activity's lifecycle, as the modules hear it.
 */
public interface LifecycleListener {
    void onCreate(Bundle savedInstanceState);
    void onResume();
    void onPause();
    void onDestroy();
    /**
     * Every result goes to every listener, so each listener must check the request code itself.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
