/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which no registry serves.
 * A desktop has no vibration motor and no backlight, so it keeps the state the game sets and
 * drives no device. Only the members that GameScreen calls.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /** When the vibration started last runs out, in System.currentTimeMillis(); 0 when off. */
    public static long vibraUntil;
    /** Level last given to setLights for light 0. */
    public static int lightLevel = 100;

    public static void startVibra(int frequency, long duration) {
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra() {
        vibraUntil = 0;
    }

    public static void setLights(int light, int level) {
        if (light == 0) {
            lightLevel = level;
        }
    }
}
