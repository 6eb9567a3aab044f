/*
 * Stand-in for the material-stepper library (com.stepstone.stepper), which is not served by Maven
 * Central. An adapter whose steps are Fragments: subclasses give getCount() and createStep(int),
 * which must return a Fragment that implements Step. Each page's fragment is added, once, to the
 * page's own container in the StepperLayout, under one tag per page.
 */
package com.stepstone.stepper.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

public abstract class AbstractFragmentStepAdapter implements StepAdapter {

    protected final FragmentManager mFragmentManager;
    protected final Context context;
    private final SparseArray<Step> mSteps = new SparseArray<>();

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.mFragmentManager = fm;
        this.context = context;
    }

    /** Default look: default labels, both chevrons, both buttons shown. */
    @Override
    public StepViewModel getViewModel(int position) {
        return new StepViewModel.Builder(context).create();
    }

    @Override
    public Step findStep(int position) {
        Step step = mSteps.get(position);
        if (step == null) {
            Fragment fragment = mFragmentManager.findFragmentByTag(makeTag(position));
            if (fragment instanceof Step) {
                step = (Step) fragment;
                mSteps.put(position, step);
            }
        }
        return step;
    }

    @Override
    public void instantiateStep(ViewGroup container, int position) {
        if (findStep(position) != null) {
            return;
        }
        Step step = createStep(position);
        if (!(step instanceof Fragment)) {
            throw new IllegalStateException("createStep(" + position + ") must return a Fragment");
        }
        mSteps.put(position, step);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(container.getId(), (Fragment) step, makeTag(position));
        if (mFragmentManager.isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            try {
                transaction.commitNow();
            } catch (IllegalStateException e) {
                // Called while the manager runs other transactions: let it run afterwards.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private static String makeTag(int position) {
        return "com.stepstone.stepper:step:" + position;
    }
}
