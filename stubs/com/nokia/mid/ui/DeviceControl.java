// Stand-in for the Nokia UI API's DeviceControl (a phone's backlight), written from this
// project's calls. It remembers the level and shows nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
