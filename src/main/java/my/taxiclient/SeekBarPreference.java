/*
 * A settings preference whose row stacks the framework's title and summary above a seek bar. The
 * int value comes from the default or from storage in onSetInitialValue and is pushed into the bar
 * on every bind. It is committed only when the user releases the thumb and the change listener
 * accepts it.
 */
package my.taxiclient;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A framework preference with a seek bar under its title and summary (the volume of the older
 * settings screen). The value is kept as an int under the key and handed to the change listener
 * as text, e.g. "70".
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public int max;
    public int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // max is read from the android:max attribute in the XML. It is 100 when that attribute is
        // absent or when no attributes are passed at all.
        max = attrs == null ? 100 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default stays a string here and is parsed in onSetInitialValue, so a non-numeric
        // default such as "abc" throws NumberFormatException there.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        int fallback = defaultValue == null ? 0 : Integer.parseInt(defaultValue.toString().trim());
        // When restoring, the stored int wins and fallback only covers a missing key. For example,
        // default "50" with 70 stored gives 70; with nothing stored it gives 50.
        value = restorePersistedValue ? getPersistedInt(fallback) : fallback;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar seekBar = new SeekBar(getContext());
        // The fixed id is how onBindView finds the bar again inside the layout built here.
        seekBar.setId(android.R.id.progress);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        // The listener is detached while max and progress are set, so this setup reaches none of
        // this preference's callbacks.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        // Storage is read on every bind, and value is the fallback when nothing is persisted yet.
        seekBar.setProgress(getPersistedInt(value));
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /** The value is taken when the thumb is let go; a listener that returns false keeps the old one. */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (callChangeListener(String.valueOf(progress))) {
            value = progress;
            persistInt(progress);
        } else {
            // A refused change snaps the thumb back to the last accepted value.
            seekBar.setProgress(value);
        }
    }
}
