/*
 * Holds per-request data in two lazily created maps: plain strings from putString, and typed
 * values from set or putValue, with a string view over the values. Reads return null or an empty
 * map instead of creating maps, except getValues, which creates the values map and its string view
 * together.
 */
package com.fyber.mediation.request;

import com.fyber.request.context.RequestContext;
import com.fyber.utils.MapUtils;
import com.fyber.utils.StringMap;
import com.fyber.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MediationRequestContext implements RequestContext {
	public static String AD_ID = "AD_ID";
	private Map<String, String> strings;
	private Map<String, Object> values;
	private Map<String, String> stringValues;

	@Override
	public final RequestContext set(String key, Object value) {
		return putValue(key, value);
	}

	@Override
	public final String getIdentifier() {
		return "";
	}

	public final Map<String, Object> getValues() {
		if (values == null) {
			values = new HashMap<>();
			// String view backed by the values map
			stringValues = new StringMap(values);
		}
		return values;
	}

	@Override
	public final <T> T getValue(String key) {
		// Unchecked cast, so a stored value of another type fails only where the caller assigns
		// the result.
		return values != null ? (T) values.get(key) : null;
	}

	public final <T> T getValue(String key, Class<T> type) {
		if (MapUtils.notNullNorEmpty(this.values)) {
			Object value = this.values.get(key);
			// A missing value, a null value or one not assignable to type all give null; an
			// Integer stored and read as Long, for example, returns null.
			if (value != null && type.isAssignableFrom(value.getClass())) {
				return type.cast(value);
			}
		}
		return null;
	}

	@Override
	public final <T> T getValue(String key, Class<T> type, T defaultValue) {
		T value = getValue(key, type);
		return value != null ? value : defaultValue;
	}

	public final MediationRequestContext putString(String key, String value) {
		if (strings == null) {
			strings = new HashMap<>();
		}
		strings.put(key, value);
		return this;
	}

	public final Map<String, String> getStrings() {
		// Null until the first putString call.
		return strings;
	}

	public final MediationRequestContext putValue(String key, Object value) {
		// Null or empty keys are dropped silently, yet this is still returned so chained calls go
		// on.
		if (StringUtils.notNullNorEmpty(key)) {
			getValues().put(key, value);
		}
		return this;
	}

	public final Map<String, String> getValuesAsStrings() {
		// stringValues exists only once getValues has run, so an empty map is returned until at
		// least one value is stored.
		return MapUtils.notNullNorEmpty(values) ? stringValues : Collections.emptyMap();
	}
}
