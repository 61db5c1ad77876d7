/*
 * Supplies empty start and repeat callbacks for an animation listener, leaving subclasses to
 * implement only onAnimationEnd.
 */
package helper;

import android.view.animation.Animation;

public abstract class AbstractAnimation implements Animation.AnimationListener {
    public AbstractAnimation() {
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
