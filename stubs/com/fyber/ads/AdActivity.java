// Stand-in for the ad SDK's ad screen: shows the ad its Intent names and returns how it ended. A
// video closes by itself after LENGTH ms, back closes any ad early, and an ad no longer on offer
// fails at once.
package com.fyber.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fyber.Fyber;

public class AdActivity extends Activity {
    public static final long LENGTH = 15000;

    private final Runnable played = new Runnable() {
        @Override public void run() { close("CLOSE_FINISHED", com.fyber.ads.interstitials.b_2.ReasonUserClosed); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
        b_2 format = (b_2) getIntent().getSerializableExtra("AD_FORMAT");
        if (!Fyber.fill.contains(format)) close("ERROR", com.fyber.ads.interstitials.b_2.ReasonError);
        else if (format == b_2.REWARDED_VIDEO) Fyber.handler.postDelayed(played, LENGTH);
    }

    @Override
    public void onBackPressed() {
        Fyber.handler.removeCallbacks(played);
        close("CLOSE_ABORTED", com.fyber.ads.interstitials.b_2.ReasonUserClosed);
    }

    private void close(String engagement, com.fyber.ads.interstitials.b_2 status) {
        setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", engagement).putExtra("AD_STATUS", status));
        finish();
    }
}
