package com.alvobex.base;

/**
 * An axis-aligned rectangle in screen pixels; contains() takes x <= px < x + width and the same
 * for y.
 */
public class Region {
    public int x;
    public int y;
    public int width;
    public int height;

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
