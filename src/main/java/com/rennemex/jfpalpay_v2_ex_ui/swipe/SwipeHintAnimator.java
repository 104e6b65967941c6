/*
 * The hint shown while a reader is picked: an image that plays the drawables named in turn.
 */
package com.rennemex.jfpalpay_v2_ex_ui.swipe;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

public class SwipeHintAnimator {
    private AnimationDrawable frames;

    /**
     * An image playing the drawables of these names (300 ms each), once or over and over; null when
     * none of them is found.
     */
    public View createHintView(Context context, String[] frameNames, boolean oneShot) {
        AnimationDrawable animation = new AnimationDrawable();
        for (String name : frameNames) {
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (id != 0) {
                animation.addFrame(context.getResources().getDrawable(id, context.getTheme()), 300);
            }
        }
        if (animation.getNumberOfFrames() == 0) {
            return null;
        }
        animation.setOneShot(oneShot);
        ImageView view = new ImageView(context);
        view.setImageDrawable(animation);
        stop();
        frames = animation;
        animation.start();
        return view;
    }

    public void stop() {
        if (frames != null) {
            frames.stop();
        }
    }
}
