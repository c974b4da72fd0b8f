/*
 * String fields describing the device, its screen, network and app, carried as UploadPayload's
 * session.
 */
package com.uxcam.datamodel;

public class DeviceDetails {
    public String deviceId, versionCodeName, deviceType, screenWidth, screenHeight, densityDpi, networkInfo, networkDetails, osVersion,
            model, alias, appId, osName, resolution, email, density, clientVersion, carrierName;
}
