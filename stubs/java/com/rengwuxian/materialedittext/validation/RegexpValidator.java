/*
 * Stand-in for MaterialEditText's RegexpValidator (com.rengwuxian.materialedittext.validation):
 * a text is valid when the whole of it matches the pattern.
 */
package com.rengwuxian.materialedittext.validation;

import java.util.regex.Pattern;

/**
 * Unlike the library, this class does not extend METValidator.
 */
public class RegexpValidator {
    public final String errorMessage;
    public final Pattern pattern;

    public RegexpValidator(String errorMessage, String regex) {
        this.errorMessage = errorMessage;
        this.pattern = Pattern.compile(regex);
    }

    public boolean isValid(CharSequence text, boolean isEmpty) {
        return pattern.matcher(text).matches();
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
