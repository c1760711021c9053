package com.pelmevex.android;

import com.pelmevex.android.ad.AbstractAd;
import com.pelmevex.android.service.PelmeVexService;

/**
 * The SDK's ad controllers: the latest ad created for each zone.
 */
public class PelmeVexSdk {
    /**
     * Returns null when no ad has been registered for the zone.
     */
    public static AbstractAd getAdController(String zoneName) {
        return PelmeVexService.getAd(zoneName);
    }
}
