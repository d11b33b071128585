package com.talnoria.memorizetraining.helper;

import android.view.animation.Animation;

/**
 * Card rotation animation type. Nothing creates one yet: it adds nothing to Animation.
 */
public class Rotate3dAnimation extends Animation {
}
