/*
 * Holds ten resource identifiers as public static int fields; they are not final, so any code can
 * reassign them while the app runs, and every reader then sees the new value.
 */
package com.syrovia.printer;

/**
 * Resource identifiers used by the printer module.
 */
public final class ResourceIds {
    public static int idFirst = 2132082699;
    public static int idSecond = 2132082707;
    public static int idThird = 2132082708;
    public static int idFourth = 2132082709;
    public static int idFifth = 2132082710;
    public static int idSixth = 2132082711;
    public static int idSeventh = 2132082712;
    public static int idEighth = 2132082713;
    public static int idNinth = 2132082755;
    public static int idTenth = 2132082756;
}
