/*
 * Stand-in for the material-stepper library (com.stepstone.stepper), which is not served by Maven
 * Central. What the StepperLayout asks of its adapter: the number of pages, each page's step and
 * navigation look, and building a page into its place on screen.
 */
package com.stepstone.stepper.adapter;

import android.view.ViewGroup;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

public interface StepAdapter {

    /** Builds the step of a page; called once per page. */
    Step createStep(int position);

    /** The step of a page that is already built, or null. */
    Step findStep(int position);

    StepViewModel getViewModel(int position);

    int getCount();

    /**
     * Builds the page into the container (which must have an id) unless it is built already
     * (this stand-in's replacement for the library's ViewPager adapter).
     */
    void instantiateStep(ViewGroup container, int position);
}
