// Stand-in for Play services' client: connecting succeeds while Play services are usable and a
// player is signed in to the games account (see Games), and otherwise fails with the reason; the
// outcome reaches the callbacks on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context) { this.context = context; }

    public boolean isConnected() { return connected; }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (!connecting) return;
                connecting = false;
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                ConnectionResult failure = status != ConnectionResult.SUCCESS ? new ConnectionResult(status)
                        : Games.player == null ? Games.signInError : null;
                if (failure == null) {
                    connected = true;
                    for (ConnectionCallbacks c : callbacks) c.onConnected(null);
                } else {
                    for (OnConnectionFailedListener l : failedListeners) l.onConnectionFailed(failure);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) { callbacks.remove(listener); }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { failedListeners.remove(listener); }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) { client = new GoogleApiClient(context); }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            client.callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        /**
         * The Api is ignored here, while the Play services builder adds it to the client, and
         * there build fails if no API was added.
         */
        public Builder addApi(Api api) { return this; }

        /**
         * The Scope is ignored too, while Play services requests it when connecting.
         */
        public Builder addScope(Scope scope) { return this; }

        public GoogleApiClient build() { return client; }
    }
}
