// Stand-in for a Play services OAuth scope that a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {
    public final String uri;

    public Scope(String uri) { this.uri = uri; }
}
