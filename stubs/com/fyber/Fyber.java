// Stand-in for the ad SDK's entry point and its ad service: start() opens the app's session, and
// ad requests are answered on the main thread from the formats on offer (fill), which only a test
// changes.
package com.fyber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.AdActivity;
import com.fyber.ads.b_2;

import java.util.EnumSet;
import java.util.Set;

public class Fyber {
    /** The ad formats the service has an ad for. */
    public static final Set<b_2> fill = EnumSet.noneOf(b_2.class);
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static boolean started;

    private final String appId;

    private Fyber(String appId) { this.appId = appId; }

    public static Fyber with(String appId, Activity activity) { return new Fyber(appId); }

    /** The user id tags rewards on the ad server; the stand-in keeps none per user. */
    public Fyber b(String userId) { return this; }

    public Settings start() {
        started = false;
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("No app id");
        started = true;
        return new Settings();
    }

    /** Answers a request for an ad of the format: an Intent for the ad screen, or no ad. */
    public static void request(final Context context, final b_2 format, final com.fyber.g.f listener) {
        handler.post(new Runnable() {
            @Override public void run() {
                if (!started) listener.a(new com.fyber.g.g("SDK not started"));
                else if (fill.contains(format)) listener.a(new Intent(context, AdActivity.class).putExtra("AD_FORMAT", format));
                else listener.a(format);
            }
        });
    }

    /** Switches of the running SDK that the stand-in has no use for. */
    public static class Settings {
        public void a(boolean on) {}
        public void b(boolean on) {}
    }
}
