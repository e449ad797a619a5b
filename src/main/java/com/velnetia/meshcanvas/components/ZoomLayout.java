/*
 * Lets the user pinch, drag, fling and double-tap to zoom the layout's first child by setting that
 * child's scale and translation. A touch listener feeds each event to a velocity tracker and adds
 * finger movement to the offsets dx and dy. It then passes the event to a scale detector, which
 * updates scale, and to a gesture detector, which handles double-tap. While pinching, or while
 * dragging a zoomed-in child, the state is written onto the child at once. On release, fling
 * animations carry the motion on, and they hand off to springs once the child passes the pan
 * limit. End listeners copy the child's final values back into scale, dx and dy, so the next
 * gesture starts where an animation stopped.
 */
package com.velnetia.meshcanvas.components;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.velnetia.meshcanvas.models.DimensionInfo;

import static android.view.View.SCALE_X;
import static android.view.View.SCALE_Y;
import static android.view.View.TRANSLATION_X;
import static android.view.View.TRANSLATION_Y;

/**
 * Registers itself as its own scale listener, so pinch factors arrive in onScale and change the
 * shared scale field directly.
 */
public class ZoomLayout extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Lower bound for scale: onScale clamps into [1, 3], a double-tap toggles between these two
     * values, and a zoom of exactly 1 turns off drag panning.
     */
    private static float MIN_ZOOM = 1f;
    private static float MAX_ZOOM = 3f;
    /**
     * Passed to setSuperSample the first time the child is zoomed, when the child is a
     * PicassoView.
     */
    private static final float ZOOM_RATIO = MAX_ZOOM;
    /**
     * A single-pointer step whose size reaches a whole page width (or height, for DELTAY) is
     * dropped instead of added to the offset; the sentinel set on pointer-up relies on this.
     */
    private static final float DELTAX = DimensionInfo.layout.pageWidth; // Tweak this to sensitive horizontal drifting
    private static final float DELTAY = DimensionInfo.layout.pageHeight; // Tweak this to sensitive vertical drifting

    // Touch-related
    private VelocityTracker velocityTracker;
    /**
     * Created on release and set back to null whenever cancelled, so a non-null value means that
     * animation may still be running.
     */
    private FlingAnimation flingAnimationX;
    private FlingAnimation flingAnimationY;
    private SpringAnimation springAnimationX;
    private SpringAnimation springAnimationY;

    /**
     * DRAG is set by any move, ZOOM by a second pointer going down, and NONE by release; the
     * listener applies changes to the child only in ZOOM, or in DRAG above MIN_ZOOM.
     */
    private Mode mode = Mode.NONE;

    // Scaling
    private float scale = 1f;
    /**
     * Zero means there is no previous factor; onScale resets it to zero when it skips an event.
     */
    private float lastScaleFactor = 0f;

    // Use for animation and translation
    private float dx = 0;
    /**
     * Accumulated translation that is written to the child; animations change the child directly,
     * and listeners copy the result back here.
     */
    private float dy = 0;
    /**
     * Last X/Y of pointer 0 during single-pointer drags; pointer-up sets a far-off sentinel here.
     */
    private float prevDx = 0;
    private float prevDy = 0;
    /**
     * Latest fling velocity, in pixels per second, used as the starting speed of the spring that
     * takes over at the edge.
     */
    private float currentVx = 0;
    private float currentVy = 0;

    // Keeping the image ratio for clamping the image while panning
    private float imageRatio = 1f;

    // Being true when ZoomLayout is animating
    private boolean zooming = false;
    /**
     * Makes updateImageSize run only once until initScaleAndTranslation clears it.
     */
    private boolean updateImage = false;

    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Creates one scale detector and one gesture detector per view; the touch listener captures
     * both and drives them with every event.
     */
    public void init(final Context context) {
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, this);
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener());

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The tracker is null before the first DOWN and after release, so the DOWN event
                // itself is never recorded: a new tracker is obtained after this call, and a
                // reused one is cleared.
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();
                        } else {
                            velocityTracker.clear();
                        }
                        // Sets the reference point for the first single-pointer delta.
                        prevDx = event.getX();
                        prevDy = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mode = Mode.DRAG;
                        int pointerCount = event.getPointerCount();

                        // Units of 1000 give velocities in pixels per second, which is what
                        // FlingAnimation takes as a start velocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        if (pointerCount > 0) {
                            if (pointerCount == 1) {
                                float deltaX = event.getX() - prevDx;
                                float deltaY = event.getY() - prevDy;

                                if (Math.abs(deltaX) < DELTAX && Math.abs(deltaY) < DELTAY) {
                                    dx += deltaX;
                                    dy += deltaY;
                                }
                            } else {
                                // For each pointer, the current-minus-newest-sample term plus the
                                // history loop adds up to the current position minus the oldest
                                // batched sample. The sum is averaged over pointers, so two
                                // fingers moving 4 px and 6 px add 5 to dx. A move with no history
                                // adds nothing.
                                int historySize = event.getHistorySize();
                                if (historySize > 0) {
                                    float accX = 0;
                                    float accY = 0;

                                    for (int i = 0; i < pointerCount; i++) {
                                        accX += event.getX(i) - event.getHistoricalX(i, historySize - 1);
                                        accY += event.getY(i) - event.getHistoricalY(i, historySize - 1);
                                    }

                                    if (historySize > 1) {
                                        for (int i = 0; i < pointerCount; i++) {
                                            for (int h = historySize - 1; h > 0; h--) {
                                                accX += event.getHistoricalX(i, h) - event.getHistoricalX(i, h - 1);
                                                accY += event.getHistoricalY(i, h) - event.getHistoricalY(i, h - 1);
                                            }
                                        }
                                    }

                                    dx += accX / pointerCount;
                                    dy += accY / pointerCount;
                                }
                            }
                        }

                        // Only pointer 0 is recorded, so the single-pointer branch measures
                        // pointer 0's movement.
                        prevDx = event.getX();
                        prevDy = event.getY();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mode = Mode.ZOOM;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // After one finger lifts, the remaining finger may be at a different spot,
                        // so a far-off reference makes the next delta too big and it is skipped.
                        // With a page width of 1000 and x = 300, |300 - 5000| = 4700 exceeds
                        // DELTAX, and the move after that measures from 300.
                        prevDx = DimensionInfo.layout.pageWidth * 5;
                        prevDy = DimensionInfo.layout.pageHeight * 5;
                        mode = Mode.DRAG;
                        break;
                    default:
                        // Covers ACTION_UP, CANCEL and other actions: a fling starts with the
                        // velocity computed at the last move, then the tracker is recycled.
                        applyTranslationDamping(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                        releaseVelocityTracker();
                        mode = Mode.NONE;
                        prevDx = dx;
                        prevDy = dy;
                        break;
                }

                // The detectors run after the switch, so a pinch's new scale is already in place
                // when the child is updated below.
                scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                // At zoom 1 a single-finger drag still changes dx and dy but leaves the child
                // alone, and the parent may take the gesture; otherwise the parent is stopped from
                // intercepting, so a scrolling container does not steal the pan.
                if ((mode == Mode.DRAG && scale > MIN_ZOOM) || mode == Mode.ZOOM) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    applyScaleAndTranslation();
                }

                // Returning true consumes every event, so the listener keeps getting the MOVE and
                // UP events of each gesture.
                return true;
            }
        });
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Factors multiply into scale and are then clamped: at scale 2, a factor of 1.25 gives
        // 2.5, and a further 1.5 gives 3.75, which clamps to 3. A factor whose sign differs from
        // the previous non-zero one is not applied.
        float scaleFactor = detector.getScaleFactor();

        if (lastScaleFactor != 0
            && Math.signum(scaleFactor) != Math.signum(lastScaleFactor)) {

            lastScaleFactor = 0;
            return true;
        }

        scale *= scaleFactor;
        scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
        lastScaleFactor = scaleFactor;

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Does nothing while the double-tap animator runs, so touch does not fight it; otherwise it
     * cancels any fling or spring, because touch now owns the position.
     */
    private void applyScaleAndTranslation() {
        if (!zooming) {
            if (flingAnimationX != null) {
                flingAnimationX.cancel();
                flingAnimationX = null;
            }

            if (flingAnimationY != null) {
                flingAnimationY.cancel();
                flingAnimationY = null;
            }

            if (springAnimationX != null) {
                springAnimationX.cancel();
                springAnimationX = null;
            }

            if (springAnimationY != null) {
                springAnimationY.cancel();
                springAnimationY = null;
            }

            // Asks once for a higher-resolution image, as soon as the child is scaled above the
            // minimum.
            if (scale != MIN_ZOOM && updateImage == false) {
                updateImageSize();
            }

            child().setScaleX(scale);
            child().setScaleY(scale);
            child().setTranslationX(dx);
            child().setTranslationY(dy);
        }
    }

    /**
     * A double-tap zooms out to 1 if zoomed in at all, otherwise to 3, and recenters the child
     * with an animation lasting 300 ms.
     */
    private void applyScaleAndTranslationAnimation() {
        zooming = true;

        if (flingAnimationX != null) {
            flingAnimationX.cancel();
            flingAnimationX = null;
        }

        if (flingAnimationY != null) {
            flingAnimationY.cancel();
            flingAnimationY = null;
        }

        if (springAnimationX != null) {
            springAnimationX.cancel();
            springAnimationX = null;
        }

        if (springAnimationY != null) {
            springAnimationY.cancel();
            springAnimationY = null;
        }

        if (updateImage == false) {
            updateImageSize();
        }

        float targetScale = scale > MIN_ZOOM ? MIN_ZOOM : MAX_ZOOM;

        PropertyValuesHolder pvhScaleX   = PropertyValuesHolder.ofFloat(SCALE_X, targetScale);
        PropertyValuesHolder pvhScaleY   = PropertyValuesHolder.ofFloat(SCALE_Y, targetScale);
        PropertyValuesHolder pvhTransX   = PropertyValuesHolder.ofFloat(TRANSLATION_X, 0f);
        PropertyValuesHolder pvhTransY   = PropertyValuesHolder.ofFloat(TRANSLATION_Y, 0f);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
            child(),
            pvhScaleX,
            pvhScaleY,
            pvhTransX,
            pvhTransY
        );

        animator.setDuration(300).start();
        // The listener copies the animated scale (the mean of both axes) and translation back into
        // the fields and clears zooming, whether the animation ends or is cancelled; until then,
        // touch changes are not applied to the child.
        animator.removeAllListeners();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                scale = (child().getScaleX() + child().getScaleY()) / 2f;
                dx = child().getTranslationX();
                dy = child().getTranslationY();
                zooming = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                scale = (child().getScaleX() + child().getScaleY()) / 2f;
                dx = child().getTranslationX();
                dy = child().getTranslationY();
                zooming = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Starts flings only when no double-tap animation runs and the child is zoomed in or lies
     * beyond the pan limit.
     */
    private void applyTranslationDamping(float initialVelocityX, float initialVelocityY) {
        // Reads the child's actual translation, which may differ from dx and dy if a previous
        // animation moved it.
        boolean reachBoundary = Math.abs(child().getTranslationX()) > getMaxDx()
                || Math.abs(child().getTranslationY()) > getMaxDy();

        if (!zooming && (scale > MIN_ZOOM || reachBoundary)) {
            if (flingAnimationX != null) {
                flingAnimationX.cancel();
                flingAnimationX = null;
            }

            if (flingAnimationY != null) {
                flingAnimationY.cancel();
                flingAnimationY = null;
            }

            // Friction of 1.1 slows the fling from the tracker's release velocity; the X and Y
            // axes animate on their own.
            flingAnimationX = new FlingAnimation(child(), DynamicAnimation.TRANSLATION_X)
                    .setStartVelocity(initialVelocityX)
                    .setFriction(1.1f);


            // Removing before adding keeps exactly one registration of the shared listener on this
            // animation.
            flingAnimationX.removeEndListener(flingAnimationEndX);
            flingAnimationX.removeUpdateListener(flingAnimationUpdateX);

            flingAnimationX.addEndListener(flingAnimationEndX);
            flingAnimationX.addUpdateListener(flingAnimationUpdateX);

            flingAnimationX.start();

            flingAnimationY = new FlingAnimation(child(), DynamicAnimation.TRANSLATION_Y)
                .setStartVelocity(initialVelocityY)
                .setFriction(1.1f);

            flingAnimationY.removeEndListener(flingAnimationEndY);
            flingAnimationY.removeUpdateListener(flingAnimationUpdateY);

            flingAnimationY.addEndListener(flingAnimationEndY);
            flingAnimationY.addUpdateListener(flingAnimationUpdateY);

            flingAnimationY.start();
        }
    }

    /**
     * Copy the child's final translation back into dx or dy, so a drag after a fling or spring
     * continues from where it stopped.
     */
    private DynamicAnimation.OnAnimationEndListener flingAnimationEndX = new DynamicAnimation.OnAnimationEndListener() {
        @Override
        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
            dx = child().getTranslationX();
        }
    };

    private DynamicAnimation.OnAnimationEndListener flingAnimationEndY = new DynamicAnimation.OnAnimationEndListener() {
        @Override
        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
            dy = child().getTranslationY();
        }
    };

    private DynamicAnimation.OnAnimationEndListener springAnimationEndX = new DynamicAnimation.OnAnimationEndListener() {
        @Override
        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
            dx = child().getTranslationX();
        }
    };

    private DynamicAnimation.OnAnimationEndListener springAnimationEndY = new DynamicAnimation.OnAnimationEndListener() {
        @Override
        public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
            dy = child().getTranslationY();
        }
    };

    /**
     * Once the fling carries the child to or past the X limit, the fling is cancelled and a spring
     * pulls the child to the nearest edge, starting at the fling's current speed.
     */
    private DynamicAnimation.OnAnimationUpdateListener flingAnimationUpdateX = new DynamicAnimation.OnAnimationUpdateListener() {
        @Override
        public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
            currentVx = velocity;
            float maxDx = getMaxDx();

            if (Math.abs(child().getTranslationX()) >= maxDx && !zooming) {
                if (flingAnimationX != null) {
                    flingAnimationX.cancel();
                    flingAnimationX = null;
                }

                // Chooses the edge by sign: with maxDx = 200, a translation of -230 targets -200,
                // and 230 targets 200.
                float finalTranslationX = child().getTranslationX() >= maxDx ? maxDx : -maxDx;

                springAnimationX = new SpringAnimation(
                    child(),
                    DynamicAnimation.TRANSLATION_X,
                    finalTranslationX
                );

                // Very low stiffness without bounce lets the child settle slowly onto the edge
                // without overshooting.
                springAnimationX.getSpring()
                        .setStiffness(SpringForce.STIFFNESS_VERY_LOW)
                        .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);

                springAnimationX.setStartVelocity(currentVx);

                springAnimationX.removeEndListener(springAnimationEndX);

                springAnimationX.addEndListener(springAnimationEndX);
                springAnimationX.start();
            }
        }
    };

    /**
     * Same hand-off as flingAnimationUpdateX, for the vertical axis and the height-based limit.
     */
    private DynamicAnimation.OnAnimationUpdateListener flingAnimationUpdateY = new DynamicAnimation.OnAnimationUpdateListener() {
        @Override
        public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
            currentVy = velocity;
            float maxDy = getMaxDy();

            if (Math.abs(child().getTranslationY()) >= maxDy && !zooming) {
                if (flingAnimationY != null) {
                    flingAnimationY.cancel();
                    flingAnimationY = null;
                }

                float finalTranslationY = child().getTranslationY() >= maxDy ? maxDy : -maxDy;

                springAnimationY = new SpringAnimation(
                    child(),
                    DynamicAnimation.TRANSLATION_Y,
                    finalTranslationY
                );

                springAnimationY.getSpring()
                        .setStiffness(SpringForce.STIFFNESS_VERY_LOW)
                        .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);

                springAnimationY.setStartVelocity(currentVy);

                springAnimationY.removeEndListener(springAnimationEndY);

                springAnimationY.addEndListener(springAnimationEndY);
                springAnimationY.start();
            }
        }
    };

    /**
     * Recycles the tracker back to the system; null afterwards, so the next DOWN obtains a new
     * one.
     */
    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Used only for double-tap, which toggles the zoom through the animator.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            applyScaleAndTranslationAnimation();
            return true;
        }
    }

    /**
     * Everything in this class acts on the first child view; with no child this returns null.
     */
    private View child() {
        return this.getChildAt(0);
    }

    /**
     * Half the extra width left by zooming: with a width of 1000, scale 3 and imageRatio 1, the
     * limit is (3000 - 1000) / 2 = 1000. At scale 1 it is 0, so any offset counts as past the
     * limit.
     */
    private float getMaxDx() {
        return (child().getWidth() * scale - child().getWidth() / imageRatio) / 2f;
    }

    private float getMaxDy() {
        return (child().getHeight() * scale - child().getHeight() / imageRatio) / 2f;
    }

    /**
     * Sets the flag before the type check, so it runs only once even when the child is not a
     * PicassoView.
     */
    private void updateImageSize() {
        View view = child();
        updateImage = true;
        if (view instanceof PicassoView) {
            PicassoView picassoView = (PicassoView) view;
            picassoView.setSuperSample(ZOOM_RATIO);
        }
    }

    /**
     * Resets zoom and offsets and applies them at once; during a double-tap animation the apply
     * step is skipped, and the animator's end listener then overwrites these fields.
     */
    public void initScaleAndTranslation() {
        scale = 1f;
        dx = 0f;
        dy = 0f;
        updateImage = false;
        applyScaleAndTranslation();
    }
}
