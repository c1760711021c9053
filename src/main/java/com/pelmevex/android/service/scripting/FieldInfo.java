package com.pelmevex.android.service.scripting;

/**
 * A public field of a reflected type.
 */
public class FieldInfo extends ReflectionBase {
}
