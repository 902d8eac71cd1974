/*
 * Stand-in for Google Cast's com.google.android.gms.cast.CastDevice: a receiver device on the
 * network, with its name and capabilities. The simulated network makes them: a test or the driver
 * creates one and adds it with CastContext.addDevice.
 */
package com.google.android.gms.cast;

public class CastDevice {

    public static final int CAPABILITY_VIDEO_OUT = 1;
    public static final int CAPABILITY_VIDEO_IN = 2;
    public static final int CAPABILITY_AUDIO_OUT = 4;
    public static final int CAPABILITY_AUDIO_IN = 8;

    private final String deviceId;
    private final String friendlyName;
    private final int capabilities;

    public CastDevice(String deviceId, String friendlyName, int capabilities) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.capabilities = capabilities;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean hasCapability(int capability) {
        return (capabilities & capability) == capability;
    }
}
