package com.rennemex.jfpalpay_v2_ui.wid.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Random;

/**
 * Spinning arc loader sized 56dp and centred in a FrameLayout; the animation runs only between
 * start2() and stop(), driven by a ProgressTicker thread.
 */
public class ProgressView extends View {
    private RectF bounds;
    /**
     * These flags are written by the ticker thread and read here without synchronization.
     */
    boolean growing; // whether current arc sweep is growing of shrinking
    boolean running; // whether current progressbaris running
    boolean stopped; // whether progress bar has been stopped
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // paint object used for drawing progress arc
    int startAngle = 0;
    int sweepAngle = 300; // increase this value make arc wider
    private int viewWidth = 0;
    private int viewHeight = 0;

    private final int arcStep = 10; // rotation speed, make it bigger to increase rotaion speed of progress arc

    private final int inset = 5; // inset value, this value will be used for left, top, bottom, right padding
    // for progress view

    final int maxSweep = sweepAngle; // store maximum value of sweep angle, so we can check if arc is growing or shrnking

    private final int minSweep = 90; // same as above, either arc is shirnking or growing, min sweep angle cannot be less th

    private final int fullCircle = 360; // for arc offset angle
    private final int sweepStep = 5; // increase sweep for arc by this vale on each animation frame to make arc growing illu
    // decrease this value to make arc growing slowly and vise a varsa
    private final int angleStep = 10; // increase starting angle of arc by this value on each frame
    //  * decrease this to slow down otherwise vise a varsa
    //  * value of angle must be between 0 to 360 otherwise it overwrap
    private final int frameDelay = 30; // delay between two animation frames
    //  * reduce this value to make animation smoother

    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            postInvalidate(); // redraw arc on each message
        }
    };

    public ProgressView(Context context) {
        super(context);
        initLayout();
        initPaint();
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    private void initPaint() {
        // initialize default pain object to draw arc
        paint.setStrokeWidth(10.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        Random random = new Random();
        // Random start angle in [0, 300) so separate loaders do not spin in step.
        startAngle = random.nextInt(sweepAngle);
    }

    private void initLayout() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) dpToPx(56), (int) dpToPx(56));
        lp.gravity = Gravity.CENTER;
        setLayoutParams(lp);
    }

    /**
     * Each call starts a new ticker thread; calling it twice without stop() makes two threads
     * advance the same angles, doubling the speed.
     */
    public void start2() {
        stopped = false;
        new Thread(new ProgressTicker(this)).start();
    }

    /**
     * Only sets the flag; the ticker leaves its loop after its current frame, up to one 30 ms
     * sleep later.
     */
    public void stop() {
        stopped = true;
    }




    /**
     *  view delegate methods.
     */

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The right and bottom edges are the measured 51dp without inset, so the arc touches those
        // edges but sits 5px in from the top and left.
        bounds = new RectF(inset, inset, viewWidth, viewHeight);
        canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width; // variable to hold calculated width
        int height; // variable to hold calculated height

        int widthMode = MeasureSpec.getMode(widthMeasureSpec); // mode for width to be either exact or wrap_content
        int widthSize = MeasureSpec.getSize(widthMeasureSpec); // width for view set from xml
        int heightMode = MeasureSpec.getMode(heightMeasureSpec); // mode for height to be either exact or wrap_content
        int heightSize = MeasureSpec.getSize(heightMeasureSpec); // height for view set from xml

        // The arc size is fixed at 51dp whatever the measure spec says; it is also reset here on
        // every measure pass.
        viewWidth = (int)dpToPx(51);
        viewHeight = (int)dpToPx(51);

        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            // if both width and height set to - wrap_content  (wrapcontent = -2, math_parent = -1)
            width = viewWidth;
            height = viewHeight;
        }
        else if (widthMode == MeasureSpec.AT_MOST) {
            // if width set to wrap_content
            width = viewWidth;
            height = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST) {
            // if height set to wrap_content
            width = widthSize;
            height = viewHeight;
        }
        else return; // do noting here, this is alway handled, when both width and height set to math_parent
        setMeasuredDimension(width, height); // set view dimensions
    }
}
