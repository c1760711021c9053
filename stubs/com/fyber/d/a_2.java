// Stand-in for the ad SDK's virtual currency error.
package com.fyber.d;

public class a_2 {
    private final String message;

    public a_2(String message) { this.message = message; }
}
