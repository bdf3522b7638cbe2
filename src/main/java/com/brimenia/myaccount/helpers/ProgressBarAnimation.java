/*
 * Animation that moves a ProgressBar from one value to another; its duration and interpolator come
 * from the usual Animation setters.
 */
package com.brimenia.myaccount.helpers;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float  to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear step: going from 20 to 80 at time 0.5 gives 50. The int cast truncates, so 49.9
        // shows as 49.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);

    }

}
