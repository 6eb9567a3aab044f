/*
 * Stand-in for the MaterialEditText library (com.rengwuxian.materialedittext), whose published
 * artifact needs the old Android support library. Only the members the app calls: an edit field
 * with a left icon, a floating label shown as the hint, colours for text, hint, underline and
 * error, and a minimum length that setError-free validation checks.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

public class MaterialEditText extends AppCompatEditText {
    public static final int FLOATING_LABEL_NONE = 0;
    public static final int FLOATING_LABEL_NORMAL = 1;
    public static final int FLOATING_LABEL_HIGHLIGHT = 2;

    public int floatingLabel = FLOATING_LABEL_NONE;
    public CharSequence floatingLabelText;
    public int minCharacters;
    public int errorColor;
    public int helperTextColor;
    public int floatingLabelTextColor;

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconLeft(Drawable icon) {
        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /**
     * The mode is only stored and no label is drawn, unlike MaterialEditText, which draws the
     * floating label itself above the text.
     */
    public void setFloatingLabel(int mode) {
        floatingLabel = mode;
    }

    public void setFloatingLabelText(CharSequence text) {
        floatingLabelText = text;
        if (TextUtils.isEmpty(getHint())) {
            setHint(text);
        }
    }

    public void setFloatingLabelTextColor(int color) {
        floatingLabelTextColor = color;
    }

    public void setMinCharacters(int count) {
        minCharacters = count;
    }

    public int getMinCharacters() {
        return minCharacters;
    }

    public void setMetTextColor(int color) {
        setTextColor(color);
    }

    public void setMetHintTextColor(int color) {
        setHintTextColor(color);
    }

    public void setBaseColor(int color) {
        setUnderlineColor(color);
    }

    /**
     * Here this only sets the text-selection highlight colour, whereas MaterialEditText uses the
     * primary colour for the focused underline and the floating label.
     */
    public void setPrimaryColor(int color) {
        setHighlightColor(color);
    }

    public void setUnderlineColor(int color) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
    }

    public void setErrorColor(int color) {
        errorColor = color;
    }

    public void setHelperTextColor(int color) {
        helperTextColor = color;
    }

    public void setSingleLineEllipsis(boolean ellipsis) {
        setSingleLine(ellipsis);
        setEllipsize(ellipsis ? TextUtils.TruncateAt.END : null);
    }
}
