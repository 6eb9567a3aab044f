// Stand-in for com.github.reinaldoarrosi.maskededittext.MaskedEditText (the MaskedEditText
// library), which no registry serves. An EditText that keeps its text in the form of a mask set
// with setMask: '9' takes a digit, 'A' a letter, '*' any letter or digit, '\' makes the next
// character literal, every other character is literal. Typed characters fill the mask's places in
// order; literals are written as the places after them fill, so the text is empty until the first
// place is filled and a deletion is not put back. getText() returns the masked text.
package com.github.reinaldoarrosi.maskededittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText implements TextWatcher {

    private String mask = "";
    private boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        addTextChangedListener(this);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public void setMask(String mask) {
        this.mask = mask;
        setText(getText());
    }

    public String getMask() {
        return mask;
    }

    /**
     * The text put into the mask. Before each place, as much of the literals as the text repeats
     * is passed over, so text already in the mask's form comes out the same.
     */
    public String format(CharSequence text) {
        if (mask.equals("")) {
            return text.toString();
        }
        StringBuilder out = new StringBuilder();
        StringBuilder literals = new StringBuilder();
        int i = 0;
        for (int m = 0; m < mask.length() && i < text.length(); m++) {
            char c = mask.charAt(m);
            if (c == '\\' && m + 1 < mask.length()) {
                literals.append(mask.charAt(++m));
                continue;
            }
            if (c != '9' && c != 'A' && c != '*') {
                literals.append(c);
                continue;
            }
            for (int k = 0; k < literals.length() && i < text.length() && text.charAt(i) == literals.charAt(k); k++) {
                i++;
            }
            while (i < text.length() && !fits(c, text.charAt(i))) {
                i++;
            }
            if (i < text.length()) {
                out.append(literals).append(text.charAt(i++));
            }
            literals.setLength(0);
        }
        return out.toString();
    }

    private static boolean fits(char place, char c) {
        return place == '9' ? Character.isDigit(c) : place == 'A' ? Character.isLetter(c) : Character.isLetterOrDigit(c);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String masked = format(s);
        if (!masked.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), masked);
            formatting = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
