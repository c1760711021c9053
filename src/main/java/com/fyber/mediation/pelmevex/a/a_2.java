package com.fyber.mediation.pelmevex.a;

/**
 * Holds the started PelmeVex adapter, so that the Intent-started video helper can reach it.
 */
public class a_2 {
    private static final a_2 instance = new a_2();
    private com.fyber.mediation.pelmevex.a_2 adapter;

    public static a_2 a() {
        return instance;
    }

    public void a(com.fyber.mediation.pelmevex.a_2 adapter) {
        this.adapter = adapter;
    }

    public com.fyber.mediation.pelmevex.a_2 b() {
        return adapter;
    }
}
