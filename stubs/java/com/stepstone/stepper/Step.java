/*
 * Stand-in for the material-stepper library (com.stepstone.stepper), which is not served by Maven
 * Central. One page of the stepper, in practice a Fragment given by the adapter.
 */
package com.stepstone.stepper;

public interface Step {

    /**
     * Checks the page before the stepper leaves it forward (next or complete); null means the page
     * is fine, an error keeps the stepper on the page and shows the error's message.
     */
    VerificationError verifyStep();

    /** The page has become the current one. */
    void onSelected();

    /** verifyStep() returned this error. */
    void onError(VerificationError error);
}
