/*
 * Accepts an ad source config and exposes a parameter resolver.
 */
package com.pelmevex.android.service.support.api;

import com.pelmevex.android.service.ad.AdSource;

public interface AdController {
    void setConfig(AdSource adConfig);

    ParamResolver getResolver();
}
