// Stand-in for Google Play services: an API a GoogleApiClient is built with, told apart by identity (its name is not kept).
package com.google.android.gms.common.api;

public final class Api<O> {
    public Api(String name) {
    }
}
