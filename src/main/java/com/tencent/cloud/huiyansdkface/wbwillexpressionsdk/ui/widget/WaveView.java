package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the microphone level as a row of bars. Each bar has a base height (d); the recorder raises
 * the current heights (g) with the level (k). Code that changes g locks on the view.
 */
public class WaveView extends View {
    public int b; // lowest base height
    public int c; // highest base height
    public int[] d; // base heights
    public final List<RectF> e = new ArrayList<>(); // the bars drawn last
    public final List<Integer> g = new ArrayList<>(); // current heights
    public float k; // level, 0 to 1
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int[] baseDp = {4, 8, 12, 16, 12, 8, 4};
        d = new int[baseDp.length];
        for (int i = 0; i < baseDp.length; i++) {
            d[i] = (int) (baseDp[i] * density + 0.5f);
        }
        b = d[0];
        c = d[3];
        a(g, d);
        paint.setColor(getResources().getColor(R.color.wbcf_will_wave));
    }

    /**
     * Puts the base heights back into heights.
     */
    public void a(List<Integer> heights, int[] base) {
        heights.clear();
        for (int height : base) {
            heights.add(height);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        e.clear();
        float step = getWidth() / (float) g.size();
        float middle = getHeight() / 2f;
        for (int i = 0; i < g.size(); i++) {
            float half = Math.min(g.get(i), getHeight()) / 2f;
            RectF bar = new RectF(i * step + step / 4, middle - half, (i + 1) * step - step / 4, middle + half);
            e.add(bar);
            canvas.drawRect(bar, paint);
        }
    }
}
