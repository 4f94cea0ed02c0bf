package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: the backlight is a device, so only its level is kept.
 */
public final class DeviceControl {

    /** Last level set for each light. */
    static int[] lights = new int[4];

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lights[num] = level;
    }
}
