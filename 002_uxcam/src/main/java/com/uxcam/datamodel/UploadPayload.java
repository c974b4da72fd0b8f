/*
 * Upload body bundling device details, a token, two JSON arrays and a name.
 */
package com.uxcam.datamodel;

import org.json.JSONArray;

public class UploadPayload {
    public DeviceDetails session;
    public String token;
    public JSONArray pending;
    public JSONArray events;
    public String name;
}
