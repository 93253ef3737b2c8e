/*
 * Holds five public, mutable static integer identifiers that any code can read or reassign.
 */
package com.syrovia.printer;

public final class ResourceIds {
    public static int resIdFirst = 0x7f030033, resIdSecond = 0x7f030034, resIdThird = 0x7f030031, resIdFourth = 0x7f030030, resIdFifth = 0x7f030032;
}
