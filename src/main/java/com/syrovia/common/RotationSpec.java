/*
 * Lists the four print orientations as clockwise angles and maps an index or an angle to one of
 * them.
 */
package com.syrovia.common;

/**
 * 图像的打印方向（顺时针旋转的角度）。
 */
public enum RotationSpec {
    Normal(0),
    Right90(90),
    Rotate180(180),
    Left90(270);

    private final int degrees;

    RotationSpec(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }

    /**
     * 方向可以是序号（0 到 3），也可以是角度（90、180、270）；其它值为 Normal。
     */
    public static RotationSpec fromValue(int value) {
        for (RotationSpec spec : values()) {
            // Both readings are accepted, e.g. 1 gives Right90, 270 gives Left90 and 3 also gives
            // Left90.
            if (value == spec.ordinal() || value == spec.degrees) {
                return spec;
            }
        }
        // E.g. 45 or -90 matches neither, so it falls back to Normal.
        return Normal;
    }
}
