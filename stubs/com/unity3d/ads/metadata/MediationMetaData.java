// Stand-in for Unity Ads' mediation metadata: commit hands the mediator's name and version to the SDK.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MediationMetaData {
    /** The last committed {name, version}. */
    public static String[] committed;

    private String name;
    private String version;

    public MediationMetaData(Context context) {}

    public void setName(String name) { this.name = name; }
    public void setVersion(String version) { this.version = version; }
    /**
     * Only recorded here; Unity Ads never receives it.
     */
    public void commit() { committed = new String[] {name, version}; }
}
