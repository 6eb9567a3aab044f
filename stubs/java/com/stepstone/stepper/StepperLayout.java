/*
 * Stand-in for the material-stepper library (com.stepstone.stepper), which is not served by Maven
 * Central. A vertical LinearLayout: the current page (from the adapter) on top, under it the error
 * line of the page, and a navigation bar with back, "n / N", next and complete buttons.
 *
 * As in the library's ViewPager, the pages next to the current one are built too (one on either
 * side) and laid out while not shown (INVISIBLE, so they take no touches); unlike it, a built page
 * keeps its view.
 *
 * Next and complete first ask the current step's verifyStep(); an error keeps the page, is passed
 * to the step's onError and the listener's onError, and its message is shown on the page. A step
 * that passes moves on itself when it is a BlockingStep (it gets a callback), otherwise the stepper
 * moves on. Back is not verified; back on the first page calls the listener's onReturn().
 * Unlike the library, no XML attributes are read and no resources are needed.
 */
package com.stepstone.stepper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.stepstone.stepper.adapter.StepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

public class StepperLayout extends LinearLayout {

    /**
     * Fixed id of the pages' container; the container of page n has id CONTENT_ID + 1 + n, so
     * fragments restored after a re-creation find their place again.
     */
    public static final int CONTENT_ID = 0x0f5e0000;

    public interface StepperListener {

        /** Complete was pressed on the last page and the page allowed it. */
        void onCompleted(View completeButton);

        /** The current page failed its verifyStep(). */
        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        /** Back was pressed on the first page. */
        void onReturn();

        StepperListener NULL = new StepperListener() {
            @Override
            public void onCompleted(View completeButton) {
            }

            @Override
            public void onError(VerificationError verificationError) {
            }

            @Override
            public void onStepSelected(int newStepPosition) {
            }

            @Override
            public void onReturn() {
            }
        };
    }

    public abstract class AbstractOnButtonClickedCallback {
    }

    public class OnNextClickedCallback extends AbstractOnButtonClickedCallback {

        /** Shows the next page; does nothing on the last one. */
        public void goToNextStep() {
            if (mAdapter == null || mCurrentStepPosition >= mAdapter.getCount() - 1) {
                return;
            }
            mCurrentStepPosition++;
            onUpdate(mCurrentStepPosition);
        }
    }

    public class OnCompleteClickedCallback extends AbstractOnButtonClickedCallback {

        /** Tells the listener the stepper is complete. */
        public void complete() {
            mListener.onCompleted(mCompleteButton);
        }
    }

    public class OnBackClickedCallback extends AbstractOnButtonClickedCallback {

        /** Shows the previous page; on the first page calls the listener's onReturn(). */
        public void goToPrevStep() {
            if (mCurrentStepPosition <= 0) {
                mListener.onReturn();
                return;
            }
            mCurrentStepPosition--;
            onUpdate(mCurrentStepPosition);
        }
    }

    private FrameLayout mContent;
    private TextView mErrorView;
    private Button mBackButton;
    private TextView mPositionView;
    private Button mNextButton;
    private Button mCompleteButton;

    private StepAdapter mAdapter;
    private StepperListener mListener = StepperListener.NULL;
    private int mCurrentStepPosition;
    private VerificationError mCurrentError;

    public StepperLayout(Context context) {
        super(context);
        init();
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StepperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        Context context = getContext();
        int padding = dp(8);

        mContent = new FrameLayout(context);
        mContent.setId(CONTENT_ID);
        addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mErrorView = new TextView(context);
        mErrorView.setTextColor(0xFFE53935);
        mErrorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mErrorView.setGravity(Gravity.CENTER_HORIZONTAL);
        mErrorView.setPadding(padding, padding / 2, padding, padding / 2);
        mErrorView.setVisibility(GONE);
        addView(mErrorView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout navigation = new LinearLayout(context);
        navigation.setOrientation(HORIZONTAL);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        navigation.setPadding(padding, 0, padding, 0);
        addView(navigation, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mBackButton = newButton(context);
        mBackButton.setText("Back");
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        navigation.addView(mBackButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPositionView = new TextView(context);
        mPositionView.setGravity(Gravity.CENTER);
        navigation.addView(mPositionView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mNextButton = newButton(context);
        mNextButton.setText("Next");
        mNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        navigation.addView(mNextButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mCompleteButton = newButton(context);
        mCompleteButton.setText("Complete");
        mCompleteButton.setVisibility(GONE);
        mCompleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCompleteClicked();
            }
        });
        navigation.addView(mCompleteButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static Button newButton(Context context) {
        return new AppCompatButton(context, null, android.R.attr.borderlessButtonStyle);
    }

    public void setAdapter(StepAdapter stepAdapter) {
        mAdapter = stepAdapter;
        int count = stepAdapter.getCount();
        if (mCurrentStepPosition >= count) {
            mCurrentStepPosition = Math.max(0, count - 1);
        }
        onUpdate(mCurrentStepPosition);
    }

    public StepAdapter getAdapter() {
        return mAdapter;
    }

    public void setListener(StepperListener listener) {
        mListener = listener != null ? listener : StepperListener.NULL;
    }

    public int getCurrentStepPosition() {
        return mCurrentStepPosition;
    }

    /** The error the current page showed on its last check, or null. */
    public VerificationError getCurrentError() {
        return mCurrentError;
    }

    /** Presses next, or complete on the last page, as the user would. */
    public void proceed() {
        if (mAdapter != null && mCurrentStepPosition >= mAdapter.getCount() - 1) {
            onCompleteClicked();
        } else {
            onNextClicked();
        }
    }

    /** Presses back, as the user would. */
    public void onBackClicked() {
        Step step = findCurrentStep();
        OnBackClickedCallback callback = new OnBackClickedCallback();
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onBackClicked(callback);
        } else {
            callback.goToPrevStep();
        }
    }

    private void onNextClicked() {
        Step step = findCurrentStep();
        if (!verifyCurrentStep(step)) {
            return;
        }
        OnNextClickedCallback callback = new OnNextClickedCallback();
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onNextClicked(callback);
        } else {
            callback.goToNextStep();
        }
    }

    private void onCompleteClicked() {
        Step step = findCurrentStep();
        if (!verifyCurrentStep(step)) {
            return;
        }
        OnCompleteClickedCallback callback = new OnCompleteClickedCallback();
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onCompleteClicked(callback);
        } else {
            callback.complete();
        }
    }

    private Step findCurrentStep() {
        return mAdapter == null ? null : mAdapter.findStep(mCurrentStepPosition);
    }

    private boolean verifyCurrentStep(Step step) {
        if (step == null) {
            return true;
        }
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            mListener.onError(error);
            showError(error);
            return false;
        }
        showError(null);
        return true;
    }

    private void showError(VerificationError error) {
        mCurrentError = error;
        String message = error != null ? error.getErrorMessage() : null;
        if (message == null || message.length() == 0) {
            mErrorView.setText(null);
            mErrorView.setVisibility(GONE);
        } else {
            mErrorView.setText(message);
            mErrorView.setVisibility(VISIBLE);
        }
    }

    private void onUpdate(int position) {
        showError(null);
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        if (count == 0) {
            mPositionView.setText(null);
            mNextButton.setVisibility(GONE);
            mCompleteButton.setVisibility(GONE);
            mBackButton.setVisibility(VISIBLE);
            return;
        }
        showPage(position, count);
        updateNavigation(position, count);
        Step step = mAdapter.findStep(position);
        if (step != null) {
            step.onSelected();
        }
        mListener.onStepSelected(position);
    }

    private void showPage(int position, int count) {
        while (mContent.getChildCount() < count) {
            FrameLayout page = new FrameLayout(getContext());
            page.setId(CONTENT_ID + 1 + mContent.getChildCount());
            page.setVisibility(INVISIBLE);
            mContent.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        for (int i = Math.max(0, position - 1); i <= Math.min(count - 1, position + 1); i++) {
            mAdapter.instantiateStep((ViewGroup) mContent.getChildAt(i), i);
        }
        for (int i = 0; i < mContent.getChildCount(); i++) {
            mContent.getChildAt(i).setVisibility(i == position ? VISIBLE : INVISIBLE);
        }
    }

    private void updateNavigation(int position, int count) {
        StepViewModel viewModel = mAdapter.getViewModel(position);
        boolean last = position == count - 1;
        CharSequence endLabel = viewModel.getEndButtonLabel();
        CharSequence backLabel = viewModel.getBackButtonLabel();

        // The default labels here are fixed English text, while the library takes them from its
        // own localized string resources.
        mNextButton.setText(endLabel != null ? endLabel : "Next");
        mCompleteButton.setText(endLabel != null ? endLabel : "Complete");
        mBackButton.setText(backLabel != null ? backLabel : "Back");
        mNextButton.setVisibility(!last && viewModel.isEndButtonVisible() ? VISIBLE : GONE);
        mCompleteButton.setVisibility(last && viewModel.isEndButtonVisible() ? VISIBLE : GONE);
        mBackButton.setVisibility(viewModel.isBackButtonVisible() ? VISIBLE : INVISIBLE);

        mNextButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                icon(viewModel.getNextButtonEndDrawableResId(), mNextButton), null);
        mBackButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                icon(viewModel.getBackButtonStartDrawableResId(), mBackButton), null, null, null);
        mPositionView.setText((position + 1) + " / " + count);
    }

    private Drawable icon(int resId, TextView button) {
        if (resId == StepViewModel.NULL_DRAWABLE || resId == 0) {
            return null;
        }
        try {
            return ContextCompat.getDrawable(getContext(), resId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
