/*
 * Stand-in for the material-stepper library (com.stepstone.stepper), which is not served by Maven
 * Central. The library's own resources are not linked into the app, so its two chevron icons are
 * drawn in code by StepperLayout; these values only name them (they are not resource ids and are
 * never given to Resources).
 */
package com.stepstone.stepper;

public final class R {

    private R() {
    }

    public static final class drawable {
        /** The arrow after the label of the next button. */
        public static final int ms_ic_chevron_end = 1;
        /** The arrow before the label of the back button. */
        public static final int ms_ic_chevron_start = 2;

        private drawable() {
        }
    }
}
