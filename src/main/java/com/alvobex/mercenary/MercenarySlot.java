package com.alvobex.mercenary;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alvobex.base.Region;
import com.alvobex.game.patapon.R;

/**
 * A mercenary's animated sprite. Its sheet holds FRAME_COUNT frames side by side; the position is
 * the sprite's horizontal centre and lower edge.
 */
public class MercenarySlot {
    private static final int FRAME_COUNT = 4;
    /** Sheets of categories 5, 6 and 7. */
    private static final int[] SHEETS = { R.drawable.mercenary_5, R.drawable.mercenary_6, R.drawable.mercenary_7 };

    private final byte category;
    private Bitmap sheet;
    private final int frameWidth;
    private final int frameHeight;
    private final Region rect = new Region();
    private int frame = 0;
    private boolean visible = false;
    private int x = 0;
    private int y = 0;

    public MercenarySlot(MercenaryMartScreen screen, byte category) {
        this.category = category;
        sheet = screen.loadBitmap(SHEETS[category - 5]);
        frameWidth = sheet.getWidth() / FRAME_COUNT;
        frameHeight = sheet.getHeight();
    }

    public byte getCategory() {
        return category;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Starts the action's animation from its first frame; the sheets hold one action, standing. */
    public void setAction(byte action) {
        frame = 0;
    }

    public void setFrame(int frame) {
        this.frame = frame % FRAME_COUNT;
    }

    public void OnTimer() {
        frame = (frame + 1) % FRAME_COUNT;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The sprite's bounds at its position; every index gives the whole frame. */
    public Region getCollisionRect(int index) {
        rect.set(x - frameWidth / 2, y - frameHeight, frameWidth, frameHeight);
        return rect;
    }

    public void Paint(Canvas canvas) {
        if (visible) {
            GameManager.getInstance().drawClipped(canvas, x - frameWidth / 2, y - frameHeight,
                    frameWidth, frameHeight, sheet, frame * frameWidth, 0);
        }
    }

    public void Release() {
        if (!sheet.isRecycled()) {
            sheet.recycle();
        }
        sheet = null;
    }
}
