package com.nokia.mid.ui;

/**
 * A plain stand-in for the Nokia UI API's vibration device, which no registry serves: it lets the
 * game's code build and run, and does not vibrate.
 */
public class DeviceControl {

    /**
     * Empty here; Nokia's starts the device vibrating.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
