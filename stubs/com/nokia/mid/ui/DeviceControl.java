// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. It stands for the
// phone's vibrator and lights: nothing vibrates and no light changes.
package com.nokia.mid.ui;

public class DeviceControl
{

    /**
     * Nokia's calls switch the lights and vibrate. These do neither.
     */
    public static void setLights(int num, int level)
    {
    }

    public static void startVibra(int freq, long duration)
    {
    }
}
