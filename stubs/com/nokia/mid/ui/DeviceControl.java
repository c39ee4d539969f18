/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibrator is a
 * device: this plain stand-in only remembers until when it would vibrate.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static long vibraUntil;

    public static void startVibra(int frequency, long duration) {
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra() {
        vibraUntil = 0;
    }

    public static boolean isVibrating() {
        return System.currentTimeMillis() < vibraUntil;
    }
}
