/*
 * Builds a horizontal row that holds a text label and a drop-down, using two styled attributes of
 * the layout. The constructor reads the label text and an optional string-array resource, then
 * fills the inner Spinner from that array. Every other method forwards to that Spinner. Selection
 * callbacks are wrapped, so listeners receive this composite view and a position instead of the
 * AdapterView and row view.
 */
package com.quaranor.screen.recording.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.quaranor.screen.recording.R;

/**
 * A spinner with its name shown beside it. The entries come from android:entries and the name
 * from the name attribute of the layout.
 */
public class NamedSpinner extends LinearLayout {

    /**
     * Listeners get only the position. The item itself can be read through getSelectedItem, and
     * the nothing-selected case never reaches them.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(NamedSpinner spinner, int position);
    }

    private final Spinner mSpinner;

    public NamedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NamedSpinner);
        TextView name = new TextView(context);
        name.setText(a.getString(R.styleable.NamedSpinner_name));
        // Width 0 with weight 1 is used for both children, so the label and the spinner split the
        // row evenly.
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mSpinner = new Spinner(context);
        // A result of 0 means the attribute is absent. In that case no adapter is set, so
        // getAdapter returns null and getSelectedItem has nothing to return.
        int entries = a.getResourceId(R.styleable.NamedSpinner_android_entries, 0);
        if (entries != 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                    context.getResources().getStringArray(entries));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(adapter);
        }
        // Recycled only after the last attribute read, because a TypedArray must not be read once
        // recycled.
        a.recycle();
        addView(mSpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setSelectedPosition(int position) {
        mSpinner.setSelection(position);
    }

    public Object getSelectedItem() {
        return mSpinner.getSelectedItem();
    }

    public int getSelectedItemPosition() {
        return mSpinner.getSelectedItemPosition();
    }

    public SpinnerAdapter getAdapter() {
        return mSpinner.getAdapter();
    }

    /**
     * Each call installs a new wrapper on the inner spinner, so only the latest listener is
     * called.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(NamedSpinner.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
