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
 * Shows the microphone level as a row of bars. Each bar has a base height; the recorder raises the
 * current heights with the level. Code that changes the heights locks on the view.
 */
public class WaveView extends View {
    public int lowestBaseHeight;
    public int highestBaseHeight;
    public int[] baseHeights;
    public final List<RectF> bars = new ArrayList<>(); // the bars drawn last
    public final List<Integer> heights = new ArrayList<>(); // current heights
    public float level; // 0 to 1
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int[] baseDp = {4, 8, 12, 16, 12, 8, 4};
        baseHeights = new int[baseDp.length];
        for (int i = 0; i < baseDp.length; i++) {
            baseHeights[i] = (int) (baseDp[i] * density + 0.5f);
        }
        lowestBaseHeight = baseHeights[0];
        highestBaseHeight = baseHeights[3];
        resetHeights(heights, baseHeights);
        paint.setColor(getResources().getColor(R.color.wbcf_will_wave));
    }

    /**
     * Puts the base heights back into heights.
     */
    public void resetHeights(List<Integer> heights, int[] base) {
        heights.clear();
        for (int height : base) {
            heights.add(height);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        bars.clear();
        float step = getWidth() / (float) heights.size();
        float middle = getHeight() / 2f;
        for (int i = 0; i < heights.size(); i++) {
            float half = Math.min(heights.get(i), getHeight()) / 2f;
            RectF bar = new RectF(i * step + step / 4, middle - half, (i + 1) * step - step / 4, middle + half);
            bars.add(bar);
            canvas.drawRect(bar, paint);
        }
    }
}
