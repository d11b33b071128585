// The host's ViewAnimator (ViewFlipper): Android's own, which flips with its in and out animations
// as on a device (Robolectric's ShadowViewAnimator only counts the child shown).
package com.talnoria.memorizetraining.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements( ViewAnimator.class )
public class DeviceViewAnimator extends ShadowViewGroup {
}
