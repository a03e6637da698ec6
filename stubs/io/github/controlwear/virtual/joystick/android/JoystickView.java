package io.github.controlwear.virtual.joystick.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the virtual joystick library, which no registry serves: a View that turns touches
 * into an angle (0-359, 0 = right, counter-clockwise) and a strength (0-100), is pressed while
 * touched, and reports to its listener every loopInterval ms while held and once at release.
 */
public class JoystickView extends View {

    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMoveListener listener;
    private long loopInterval;
    private float knobX;
    private float knobY;
    private int angle;
    private int strength;

    private final Runnable reporter = new Runnable() {
        @Override
        public void run() {
            if (isPressed()) {
                listener.onMove(angle, strength);
                postDelayed(this, loopInterval);
            }
        }
    };

    public JoystickView(Context context) {
        this(context, null);
    }

    /**
     * Layout attributes that the library reads to style its joystick, such as colours and sizes,
     * are ignored here; this stub always paints a translucent white base and a blue knob.
     */
    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.argb(96, 255, 255, 255));
        knobPaint.setColor(Color.rgb(3, 169, 244));
    }

    public void setOnMoveListener(OnMoveListener listener, int loopInterval) {
        this.listener = listener;
        this.loopInterval = loopInterval;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        knobX = w / 2f;
        knobY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, basePaint);
        canvas.drawCircle(knobX, knobY, radius / 3f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.max(1f, Math.min(centerX, centerY));
        double dx = event.getX() - centerX;
        double dy = centerY - event.getY();
        double distance = Math.min(Math.hypot(dx, dy), radius);

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
            angle = 0;
            strength = 0;
            knobX = centerX;
            knobY = centerY;
            removeCallbacks(reporter);
            if (listener != null) {
                listener.onMove(0, 0);
            }
        } else {
            angle = (int) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            strength = (int) (100 * distance / radius);
            double theta = Math.atan2(dy, dx);
            knobX = (float) (centerX + distance * Math.cos(theta));
            knobY = (float) (centerY - distance * Math.sin(theta));
            if (!isPressed()) {
                setPressed(true);
                if (listener != null) {
                    post(reporter);
                }
            }
        }
        invalidate();
        return true;
    }
}
