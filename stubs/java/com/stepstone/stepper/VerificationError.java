/*
 * Stand-in for the material-stepper library (com.stepstone.stepper), which is not served by Maven
 * Central. The error a step returns from verifyStep(): the stepper keeps the step and shows the
 * message on the page.
 */
package com.stepstone.stepper;

public class VerificationError {

    private final String mErrorMessage;

    public VerificationError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
