/*
 * ImageView that spins with the rotation animation loaded in init(). show() starts the animation
 * and makes the view visible. hide() stops it and makes it INVISIBLE, which keeps its layout
 * space. gone() stops it and frees that space.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import jp.lanmezo.coordisnap.R;

public class CustomProgressIcon extends ImageView{

    private Animation anim;

    public CustomProgressIcon(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Every constructor calls this, so anim is set before show() can run.
     */
    private void init(final Context context) {
        anim = AnimationUtils.loadAnimation(context, R.anim.cutom_progress_rotate);
    }

    public CustomProgressIcon(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomProgressIcon(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Boolean form for callers that toggle the icon, e.g. show(false) behaves like hide().
     */
    public void show(final boolean show) {
        if (show) {
            show();
        } else {
            hide();
        }
    }

    public void show() {
        startAnimation(anim);
        setVisibility(VISIBLE);
    }

    public void hide() {
        clearAnimation();
        setVisibility(INVISIBLE);
    }

    public void gone() {
        clearAnimation();
        setVisibility(GONE);
    }
}
