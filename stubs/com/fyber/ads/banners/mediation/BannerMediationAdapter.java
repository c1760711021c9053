// Stand-in for the ad SDK's banner adapter base; no adapter here offers banners, so it is a type only.
package com.fyber.ads.banners.mediation;

import com.fyber.mediation.MediationAdapter;

public abstract class BannerMediationAdapter<V extends MediationAdapter> {
}
