package com.fyber.mediation.pelmevex.holder;

import com.fyber.mediation.pelmevex.PelmeVexAdapter;

/**
 * Holds the started PelmeVex adapter, so that the Intent-started video helper can reach it.
 */
public class PelmeVexAdapterHolder {
    private static final PelmeVexAdapterHolder instance = new PelmeVexAdapterHolder();
    private PelmeVexAdapter adapter;

    public static PelmeVexAdapterHolder getInstance() {
        return instance;
    }

    /**
     * Each start replaces the earlier adapter. Before any start, getAdapter returns null.
     */
    public void setAdapter(PelmeVexAdapter adapter) {
        this.adapter = adapter;
    }

    public PelmeVexAdapter getAdapter() {
        return adapter;
    }
}
