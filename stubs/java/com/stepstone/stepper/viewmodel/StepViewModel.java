/*
 * Stand-in for the material-stepper library (com.stepstone.stepper), which is not served by Maven
 * Central. How the navigation bar looks on one page: button labels, their icons and which buttons
 * are shown. Built with the Builder, as in the library.
 */
package com.stepstone.stepper.viewmodel;

import android.content.Context;

import com.stepstone.stepper.R;

public class StepViewModel {

    /** Icon id meaning "no icon". */
    public static final int NULL_DRAWABLE = -1;

    private final CharSequence mTitle;
    private final CharSequence mSubtitle;
    private final CharSequence mEndButtonLabel;
    private final CharSequence mBackButtonLabel;
    private final int mNextButtonEndDrawableResId;
    private final int mBackButtonStartDrawableResId;
    private final boolean mEndButtonVisible;
    private final boolean mBackButtonVisible;

    private StepViewModel(Builder builder) {
        mTitle = builder.mTitle;
        mSubtitle = builder.mSubtitle;
        mEndButtonLabel = builder.mEndButtonLabel;
        mBackButtonLabel = builder.mBackButtonLabel;
        mNextButtonEndDrawableResId = builder.mNextButtonEndDrawableResId;
        mBackButtonStartDrawableResId = builder.mBackButtonStartDrawableResId;
        mEndButtonVisible = builder.mEndButtonVisible;
        mBackButtonVisible = builder.mBackButtonVisible;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getSubtitle() {
        return mSubtitle;
    }

    /** Label of the next button, or of the complete button on the last page; null = default. */
    public CharSequence getEndButtonLabel() {
        return mEndButtonLabel;
    }

    /** Label of the back button; null = default. */
    public CharSequence getBackButtonLabel() {
        return mBackButtonLabel;
    }

    public int getNextButtonEndDrawableResId() {
        return mNextButtonEndDrawableResId;
    }

    public int getBackButtonStartDrawableResId() {
        return mBackButtonStartDrawableResId;
    }

    public boolean isEndButtonVisible() {
        return mEndButtonVisible;
    }

    public boolean isBackButtonVisible() {
        return mBackButtonVisible;
    }

    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mSubtitle;
        private CharSequence mEndButtonLabel;
        private CharSequence mBackButtonLabel;
        private int mNextButtonEndDrawableResId = R.drawable.ms_ic_chevron_end;
        private int mBackButtonStartDrawableResId = R.drawable.ms_ic_chevron_start;
        private boolean mEndButtonVisible = true;
        private boolean mBackButtonVisible = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setSubtitle(CharSequence subtitle) {
            mSubtitle = subtitle;
            return this;
        }

        /**
         * Only the CharSequence form is given here, while the library's Builder also takes a
         * string resource id for this and the other labels and resolves it with the Context.
         */
        public Builder setEndButtonLabel(CharSequence endButtonLabel) {
            mEndButtonLabel = endButtonLabel;
            return this;
        }

        public Builder setBackButtonLabel(CharSequence backButtonLabel) {
            mBackButtonLabel = backButtonLabel;
            return this;
        }

        public Builder setNextButtonEndDrawableResId(int nextButtonEndDrawableResId) {
            mNextButtonEndDrawableResId = nextButtonEndDrawableResId;
            return this;
        }

        public Builder setBackButtonStartDrawableResId(int backButtonStartDrawableResId) {
            mBackButtonStartDrawableResId = backButtonStartDrawableResId;
            return this;
        }

        public Builder setEndButtonVisible(boolean endButtonVisible) {
            mEndButtonVisible = endButtonVisible;
            return this;
        }

        public Builder setBackButtonVisible(boolean backButtonVisible) {
            mBackButtonVisible = backButtonVisible;
            return this;
        }

        public StepViewModel create() {
            return new StepViewModel(this);
        }
    }
}
