/*
 * Holds a rectangle as four immutable ints, with value equality and a "x,y,w,h" text form. parse
 * reads that form back: it trims each part and answers null rather than throwing for malformed
 * text. toString followed by parse gives an equal object.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * A crop rectangle in 640x480 frame coordinates. Its text form is "x,y,w,h", which parse reads
 * back.
 */
public class CropArea {
    private final int x;
    private final int y;
    private final int w;
    private final int h;

    public CropArea(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Null for null or text that is not four comma-separated integers.
     */
    public static CropArea parse(String text) {
        if (text == null) {
            return null;
        }
        // split drops trailing empty strings, so "1,2,3," yields three parts and is rejected
        // below.
        String[] parts = text.split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            // Spaces around numbers are allowed: " 10, 20 ,30,40" parses to (10, 20, 30, 40).
            return new CropArea(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so no separate null check is needed.
        if (!(o instanceof CropArea)) {
            return false;
        }
        CropArea other = (CropArea) o;
        return x == other.x && y == other.y && w == other.w && h == other.h;
    }

    @Override
    public int hashCode() {
        // For (1, 2, 3, 4) this gives ((31 + 2) * 31 + 3) * 31 + 4 = 31810.
        return ((x * 31 + y) * 31 + w) * 31 + h;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + w + "," + h;
    }
}
