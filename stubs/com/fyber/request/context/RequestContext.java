// Stand-in for the ad SDK's request context type: keyed values that go with an ad request.
package com.fyber.request.context;

public interface RequestContext {
    RequestContext set(String key, Object value);

    String getIdentifier();

    <T> T getValue(String key);

    <T> T getValue(String key, Class<T> type, T defaultValue);
}
