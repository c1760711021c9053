/*
 * Groups the controller, loader and cache that together serve one ad.
 */
package com.pelmevex.android.service.support.api;

public interface AdComponents {
    public AdController getController();

    public AdLoader getLoader();

    public AdCache getCache();
}
