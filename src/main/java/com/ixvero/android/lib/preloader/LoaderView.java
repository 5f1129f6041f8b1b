package com.ixvero.android.lib.preloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ixvero.android.R;

/**
 * A view whose background is the preloader animation: a LoaderDrawable whose frames are drawn
 * here, eight dots (or squares for SNAKE_3D) with a bright head and a fading tail that moves one
 * step per frame.
 */
public class LoaderView extends View {

    private static final int FRAMES = 8;
    private static final int FRAME_DELAY_MS = 80;
    // Cells of the snake, clockwise around the border of a 3 x 3 grid.
    private static final int[][] SNAKE_CELLS = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {0, 1}};

    public LoaderView(Context context) {
        super(context);
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initWithLoader(Context context) {
        initWithLoader(context, LoaderType.SPIN_AND_FADE);
    }

    public void initWithLoader(Context context, LoaderType type) {
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap[] tiles = new Bitmap[FRAMES];
        for (int frame = 0; frame < FRAMES; frame++) {
            tiles[frame] = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tiles[frame]);
            for (int dot = 0; dot < FRAMES; dot++) {
                // The dot at the frame's position is brightest; those behind it fade out.
                int age = (frame - dot + FRAMES) % FRAMES;
                paint.setColor(ContextCompat.getColor(context, R.color.hm_teal));
                paint.setAlpha(255 * (FRAMES - age) / FRAMES);
                if (type == LoaderType.SNAKE_3D) {
                    float cell = size / 3f;
                    float x = SNAKE_CELLS[dot][0] * cell, y = SNAKE_CELLS[dot][1] * cell;
                    canvas.drawRect(x + cell * 0.1f, y + cell * 0.1f, x + cell * 0.9f, y + cell * 0.9f, paint);
                } else {
                    double angle = 2 * Math.PI * dot / FRAMES;
                    float radius = size * 0.38f;
                    canvas.drawCircle(size / 2f + radius * (float) Math.cos(angle),
                            size / 2f + radius * (float) Math.sin(angle), size * 0.08f, paint);
                }
            }
        }
        setBackground(new LoaderDrawable(context, tiles, FRAME_DELAY_MS));
    }

    public void startAnimation() {
        if (getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) getBackground()).start();
        }
    }
}
