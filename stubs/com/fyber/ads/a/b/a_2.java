// Stand-in for the ad SDK's banner base under its obfuscated name; a type only.
package com.fyber.ads.a.b;

import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.mediation.MediationAdapter;

public abstract class a_2<V extends MediationAdapter> extends BannerMediationAdapter<V> {
}
