/*
 * Holds ten numeric style identifiers as mutable static ints, set when the class loads and
 * readable or replaceable by any caller.
 */
package com.syrovia.common;

public final class StyleIds {
    public static int styleId1 = 2132082689;
    public static int styleId2 = 2132082692;
    public static int styleId3 = 2132082693;
    public static int styleId4 = 2132082694;
    public static int styleId5 = 2132082695;
    public static int styleId6 = 2132082696;
    public static int styleId7 = 2132082704;
    public static int styleId8 = 2132082705;
    public static int styleId9 = 2132082706;
    public static int styleId10 = 2132082747;
}
