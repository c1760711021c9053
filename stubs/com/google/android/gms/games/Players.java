// Stand-in for Play Games' players API: the current player is the signed-in one, while connected.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? Games.player : null;
    }
}
