// Stand-in for the ad SDK's request error.
package com.fyber.g;

public class g {
    private final String message;

    public g(String message) { this.message = message; }

    @Override
    public String toString() { return message; }
}
