/*
 * Byte codes for repeat periods from every second to every month; TimerEvent defaults its time
 * point to EVERY_SECOND.
 */
package com.zalneno.tools.timer;

public class TimerConstants {

    public static final byte EVERY_SECOND     = 0;
    public static final byte EVERY_MINUTE     = 1;
    public static final byte EVERY_HOUR       = 2;
    public static final byte EVERY_DAY        = 3;
    public static final byte EVERY_WEEK       = 4;
    public static final byte EVERY_MONTH      = 5;

}
