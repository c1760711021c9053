// Stand-in for the ad SDK's holder of an ad's listener of type L.
package com.fyber.ads.b;

public interface c_2<L> {}
