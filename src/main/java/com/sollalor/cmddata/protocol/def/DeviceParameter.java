/*
 * Holds the values read for one device model. The constructor fixes the name, delay, support flag
 * and player protocol, while the LiveInFive flags are public fields set after construction and
 * read back through the should getters.
 */
package com.sollalor.cmddata.protocol.def;

/**
 * The workarounds one device model needs, as read from the device_parameter XML.
 */
public class DeviceParameter {
    /**
     * These flags start false until set, except LiveInFiveUseH264MainProfile, which starts true,
     * so a model has to clear it to turn main profile off.
     */
    public boolean LiveInFive480pWorkaround;
    public boolean LiveInFivePreviewWorkaround;
    public boolean LiveInFiveGamersUseCamera1;
    public boolean LiveInFiveZenStartPause1s;
    public boolean LiveInFiveUseH264MainProfile = true;

    private final String deviceName;
    private final long renderScreenDelayTime;
    private final boolean supported;
    private final String playerProtocol;

    public DeviceParameter(String deviceName, long renderScreenDelayTime, boolean supported, String playerProtocol) {
        this.deviceName = deviceName;
        this.renderScreenDelayTime = renderScreenDelayTime;
        this.supported = supported;
        this.playerProtocol = playerProtocol;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPlayerProtocol() {
        return playerProtocol;
    }

    public boolean shouldDo480pWorkaround() {
        return LiveInFive480pWorkaround;
    }

    public boolean shouldDoPreviewWorkaround() {
        return LiveInFivePreviewWorkaround;
    }

    public boolean shouldUseCamera1InO111() {
        return LiveInFiveGamersUseCamera1;
    }

    public boolean shouldPause1sWhenStart() {
        return LiveInFiveZenStartPause1s;
    }

    public boolean shouldUseH264MainProfile() {
        return LiveInFiveUseH264MainProfile;
    }
}
