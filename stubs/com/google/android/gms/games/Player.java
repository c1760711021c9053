// Stand-in for a Play Games player: id, display name and, if the player has one, the icon's URI.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;

    public Player(String playerId, String displayName, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    public Player freeze() { return new Player(playerId, displayName, iconImageUri); }

    public String getPlayerId() { return playerId; }

    public String getDisplayName() { return displayName; }

    public boolean hasIconImage() { return iconImageUri != null; }

    public Uri getIconImageUri() { return iconImageUri; }
}
