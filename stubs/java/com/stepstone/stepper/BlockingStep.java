/*
 * Stand-in for the material-stepper library (com.stepstone.stepper), which is not served by Maven
 * Central. A step that decides itself when the stepper moves on: after a successful verifyStep()
 * the stepper hands it a callback instead of moving, and the step calls the callback (possibly
 * later) to go on.
 */
package com.stepstone.stepper;

public interface BlockingStep extends Step {

    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}
