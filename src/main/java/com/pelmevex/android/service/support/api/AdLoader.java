/*
 * Contract for an ad loader: it is given the ad URL, cache file, source and controller, then runs
 * via execute. It exposes the request manifest and slot assets, and is freed with release.
 */
package com.pelmevex.android.service.support.api;

import com.pelmevex.android.service.ad.Asset;
import com.pelmevex.android.service.ad.Manifest;

import java.io.File;
import java.util.Map;

public interface AdLoader {
    void setAdUrl(String uri);

    void setCacheFile(File file);

    void setSource(String uri);

    void setController(AdController controller);

    Manifest getRequest();

    Map<String, Asset> getSlots(String slotMode);

    void execute();

    void release();
}
