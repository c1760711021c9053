// Stand-in for the ad SDK's banner size in dp.
package com.fyber.ads.a;

public class d_2 {
    public final int width, height;

    public d_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() { return width + "x" + height; }
}
