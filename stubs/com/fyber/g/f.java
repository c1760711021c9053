// Stand-in for the ad SDK's ad request callback: an error, an ad Intent, or no ad of a format.
package com.fyber.g;

import android.content.Intent;

public interface f {
    void a(g error);
    void a(Intent intent);
    void a(com.fyber.ads.b_2 format);
}
