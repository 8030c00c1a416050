package b.b.a.a.u;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for Material Components' MaterialShapeDrawable under its obfuscated name: fills its
 * bounds, with the corners of its shape model, in its fill colour.
 */
public class i extends Drawable {

    public final State c = new State();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The drawable's shape model and fill colour. */
    public static class State {
        public m a = new m(new j(0F));
        public ColorStateList fillColor;
    }

    /** Sets the fill colour. */
    public void a(ColorStateList fillColor) {
        c.fillColor = fillColor;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (c.fillColor == null) {
            return;
        }
        paint.setColor(c.fillColor.getColorForState(getState(), c.fillColor.getDefaultColor()));
        RectF bounds = new RectF(getBounds());
        float radius = c.a.cornerSize.percent * Math.min(bounds.width(), bounds.height());
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
