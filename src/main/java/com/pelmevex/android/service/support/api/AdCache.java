/*
 * Contract for an ad cache entry exposing a key, a file, an asset-batch listener and clearing.
 */
package com.pelmevex.android.service.support.api;

import com.pelmevex.android.ad.AssetBatch;

import java.io.File;

public interface AdCache {
    String getKey();

    void setListener(AssetBatch batch);

    File getFile();

    void clear();
}
