package com.bsoft.videoeditorv2.custom.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/** The save dialog's list of sizes, each shown in the given item layout. */
public class ResolutionSpinnerAdapter<T> extends ArrayAdapter<T> {

    public ResolutionSpinnerAdapter(Context context, int resource, T[] items) {
        super(context, resource, items);
    }
}
