/*
 * Stand-in for the phone maker's device API (no registry serves it). setLights stands for the
 * device's backlight, which the emulator does not have, so there is nothing to drive.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int light, int level) {
    }
}
