// Stand-in for CircleProgressView (at.grabner.circleprogress): draws an arc for the value (of 100)
// and the number in its middle; not the real library.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private float value;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        RectF box = new RectF(left, top, left + size, top + size);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(box, 0, 360, false, paint);
        paint.setColor(Color.rgb(33, 150, 243));
        // The sweep is always measured against a fixed 100 and clamped to 0–100 in this stub,
        // whereas the library's view takes its maximum from setMaxValue.
        canvas.drawArc(box, -90, 360 * Math.max(0, Math.min(value, 100)) / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(Math.round(value)), getWidth() / 2f,
                getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
