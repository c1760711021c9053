// Stand-in for the ad SDK's banner base under the BaseAdapter family's name; a type only.
package com.fyber.ads.banner.mediation;

import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.mediation.BaseAdapter;

public abstract class BannerAd<V extends BaseAdapter> extends BannerMediationAdapter<V> {
}
