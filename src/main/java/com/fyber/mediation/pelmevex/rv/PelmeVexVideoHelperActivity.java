/*
 * PelmeVexVideoHelperActivity hosts ad playback. On its first resume it asks the video adapter to
 * play, and on a later resume after playback it finishes.
 */
package com.fyber.mediation.pelmevex.rv;

import android.os.Bundle;

import com.welletec.android.modules.AudioActivity;
import com.fyber.mediation.pelmevex.holder.PelmeVexAdapterHolder;
import com.pelmevex.android.api.PelmeVexApi;

public class PelmeVexVideoHelperActivity extends AudioActivity {
    private PelmeVexVideoAdapter videoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the adapter that PelmeVexAdapter put in the holder when it started. It is read once
        // and kept for all resumes.
        videoAdapter = PelmeVexAdapterHolder.getInstance().getAdapter().getVideoAdapter();
    }

    @Override
    protected void onResume() {
        // The PelmeVex SDK gets the resume before the play-or-finish decision below.
        PelmeVexApi.getInstance().onResume(getApplicationContext());
        super.onResume();

        // Returning after the ad was played closes this helper
        if(videoAdapter.isPlayed())
            finish();
        else
            videoAdapter.play(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
