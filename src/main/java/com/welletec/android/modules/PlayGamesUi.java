/*
 * Opens the Google Play Games achievements and leaderboard screens and loads player icons as
 * Base64 strings, through one shared instance. connect() supplies the API client, a sign-in
 * listener and an ImageManager; disconnect() clears them, after which posted actions find no
 * client and do nothing. Opening a screen while signed out records it as pending and asks the
 * listener to sign in, and resumePending() replays it later. Icon loads are grouped by URI in
 * imageRequests, so a URI is loaded once and every request waiting on it gets the same encoded
 * string.
 */
package com.welletec.android.modules;

import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.welletec.fatapptrunk.AppGlobals;
import com.welletec.fatapptrunk.UnityHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class PlayGamesUi extends DrawableEncoder implements ImageManager.OnImageLoadedListener {
    
    private static final PlayGamesUi INSTANCE = new PlayGamesUi();

    interface SignInListener {

        void onSignInRequested();
        void onSignOutRequested();
    }
    
    private GoogleApiClient apiClient;
    private SignInListener listener;
    private ImageManager imageManager;
    /**
     * Maps an icon URI to the requests waiting for it; an entry exists only while at least one
     * request waits and its load has not been delivered.
     */
    private final Map<Uri, List<ImageRequest>> imageRequests = new HashMap<Uri, List<ImageRequest>>();
    private boolean achievementsPending;
    private String pendingLeaderboardId;
    
    
    public void connect(GoogleApiClient client, SignInListener listener) {
        this.apiClient = client;
        this.listener = listener;
        imageManager = ImageManager.create(AppGlobals.activity);
    }

    public void disconnect() {
        apiClient = null;
        listener = null;
        imageManager = null;
    }
    
    public boolean isReconnectRequired(int requestCode, int resultCode) {
        // True only for the two request codes this class launches with, 262154 for achievements
        // and 262155 for leaderboards, combined with the reconnect-required result.
        return (requestCode == 262154 || requestCode == 262155)
            && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED;
    }
    
    public static PlayGamesUi getInstance() {
        return INSTANCE;
    }
    
    public void requestSignIn() {
        // The work is posted to AppGlobals.handler and the client is checked when it runs, so a
        // disconnect before then turns the call into a no-op.
        AppGlobals.handler.post(new Runnable() {
            @Override public void run() {
                if( apiClient != null && !apiClient.isConnected() ) {
                    listener.onSignInRequested();
                }
            }
        });
    }

    public void requestSignOut() {
        AppGlobals.handler.post(new Runnable() {
            @Override public void run() {
                if( apiClient != null && apiClient.isConnected() ) {
                    listener.onSignOutRequested();
                }
                // Sent on every call, even when the client is missing or not connected.
                UnityHelper.sendMessage("GoogleServicesManager", "refreshSignInState", "0");
            }
        });
    }

    public void showLeaderboard(final String leaderboardId) {
        AppGlobals.handler.post(new Runnable() {
            @Override
            public void run() {
                // With no client nothing happens; with a client that is not connected, the id
                // replaces any earlier pending leaderboard before sign-in is requested.
                if( apiClient != null && !tryShowLeaderboard(leaderboardId) ) {
                    pendingLeaderboardId = leaderboardId;
                    listener.onSignInRequested();
                }
            }
        });
    }

    public void showAchievements() {
        AppGlobals.handler.post(new Runnable() {
            @Override
            public void run() {
                if( apiClient != null && !tryShowAchievements() ) {
                    achievementsPending = true;
                    listener.onSignInRequested();
                }
            }
        });
    }

    public void cancelPending() {
        achievementsPending = false;
        pendingLeaderboardId = null;
    }

    public void resetPending() {
        achievementsPending = false;
        pendingLeaderboardId = null;
    }

    public void resumePending() {
        // Each pending flag is cleared before its retry, so a retry while still not connected
        // drops the request instead of leaving it pending.
        if( achievementsPending ) {
            achievementsPending = false;
            tryShowAchievements();
        }
        if( pendingLeaderboardId != null ) {
            String id = pendingLeaderboardId;
            pendingLeaderboardId = null;
            tryShowLeaderboard(id);
        }
    }

    @Override
    public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
        // Only a requested drawable is encoded; otherwise every waiting request gets null.
        if (isRequestedDrawable) {
            encodeToBase64(drawable, new EncodedListener() {
                @Override
                public void onEncoded(String string) {
                    deliverImage(uri, string);
                }
            });
        } else {
            deliverImage(uri, null);
        }
    }

    private void deliverImage(Uri uri, String encoded) {
        List<ImageRequest> requests = imageRequests.get(uri);
        if (requests != null) {
            // The entry is removed before the callbacks run, so a callback that asks for the same
            // URI again starts a new load.
            imageRequests.remove(uri);
            for (ImageRequest request : requests) {
                request.callback.onEncoded(encoded);
            }
        }
    }

    private boolean tryShowAchievements() {

        boolean result = false;

        if( apiClient.isConnected() ) {
            try {
                AppGlobals.activity.startActivityForResult(
                        Games.Achievements.getAchievementsIntent( apiClient ),
                        262154);
            }
            catch(ActivityNotFoundException ex) {}
            // True whenever the client is connected, even if no activity could be started, so the
            // caller does not queue the screen for sign-in.
            result = true;
        }

        return result;
    }

    private boolean tryShowLeaderboard(String leaderboardId) {

        boolean result = false;

        if( apiClient.isConnected() ) {
            try {
                AppGlobals.activity.startActivityForResult(
                        Games.Leaderboards.getLeaderboardIntent( apiClient, leaderboardId ),
                        262155 );
            }
            catch( ActivityNotFoundException ex ) {}
            result = true;
        }

        return result;
    }


    /**
     * One caller's wait for a player's icon; requests for the same URI share one load.
     */
    class ImageRequest
    {
        final Uri iconUri;
        final EncodedListener callback;

        ImageRequest(EncodedListener callback, Player player) {
            if (player.hasIconImage()) {
                iconUri = player.getIconImageUri();
            } else {
                iconUri = null;
            }
            this.callback = callback;
        }

        void request() {
            if (iconUri != null) {
                List<ImageRequest> requests = imageRequests.get(iconUri);
                if (requests == null) {
                    requests = new LinkedList<ImageRequest>();
                    imageRequests.put(iconUri, requests);
                }

                // The list is empty exactly when it was just created, since emptied lists are
                // removed; for example, two players with the same icon cause one loadImage call
                // and two callbacks with the same string.
                boolean firstRequest = requests.size() == 0;
                requests.add(this);

                if (firstRequest) {
                    imageManager.loadImage(PlayGamesUi.this, iconUri);
                }

            } else {
                // A player without an icon is answered at once with null, and nothing is added to
                // the map.
                callback.onEncoded(null);
            }
        }

        void cancel() {
            List<ImageRequest> requests = imageRequests.get(iconUri);
            if (requests != null) {
                requests.remove(this);
                // Removing the last waiter drops the entry, so a later request for this URI calls
                // loadImage again.
                if (requests.size() == 0) {
                    imageRequests.remove(iconUri);
                }
            }
        }
    }

}
