/*
 * Gathers device and OS details for the session record. collect() fills a DeviceDetails with build
 * data, screen size and density, a tablet or phone type, network data and an alias, which is the
 * stored "alias_name" preference or, failing that, the id from getDeviceId. getDeviceId keeps its
 * value in a static field, so every call in the process returns the same id. getOsName adds the
 * release string to the names of any SDK constants matching the running level.
 */
package com.uxcam.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;

import com.uxcam.datamodel.DeviceDetails;
import com.uxcam.datamodel.DeviceSession;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Retrieves most of the device hardware details
 */
public final class DeviceInfo {
	private static String deviceId;
	/**
	 * Reflects over every public constant of VERSION_CODES and appends, each with a leading space,
	 * the name of any whose value equals SDK_INT. On API 28 this gives " P". If more than one
	 * constant shares the level, all of them are appended; if none does, the result is empty.
	 */
	private static String getVersionCodeName() {
        StringBuilder versionCodeName = new StringBuilder();
        Field[] fields = VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();

            int fieldValue = -1;

            try {
                // The constants are static, so the object passed in is ignored. If a read fails,
                // the value stays -1, which never equals SDK_INT.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                versionCodeName.append(" ").append(fieldName);
            }
        }
        return versionCodeName.toString();
    }
	/**
	 * 1 selects width and 2 selects height, in pixels. Any other value gives "0".
	 */
	public static String getScreenDimension(Context context,int dimension){
	    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    	int result=0;
	    	if(dimension==1)
	    		result=dm.widthPixels;
	    	else if(dimension==2)
	    		result=dm.heightPixels;
	    	return String.valueOf(result);
	    }
	public static String getOsName() {
		// Needs no separator because each appended name already starts with a space, e.g. "Android
		// 9 P".
		return "Android " + Build.VERSION.RELEASE + getVersionCodeName();
	}

	/** "Tablet" for large and xlarge screen layouts, "Phone" otherwise. */
	public static String getDeviceType(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Phone";
	}

	/**
	 * Retrieves the device ID
	 * @param context
	 * @return Device id
	 */
	public static String getDeviceId(Context context){
		// ANDROID_ID is read on the first call. When it is null or empty, a random 64-bit value in
		// hex is made once and kept, so later calls return the same id.
		if(deviceId==null)
			deviceId = Secure.getString(context.getContentResolver(),	Secure.ANDROID_ID);
		
		// Also covers an empty ANDROID_ID that was read earlier and cached, so the random id
		// replaces it.
		if(deviceId==null || deviceId.equals("") || deviceId.isEmpty()){
			SecureRandom random = new SecureRandom();
			deviceId=new BigInteger(64, random).toString(16);
		}
		
		return deviceId;
	}

	/**
	 * Collect the device details 
	 * @return device model object;null if an issue occurs while collecting
	 */
	public static DeviceDetails collect(){
		try{
			Context context=AppUtils.getContext();
			DeviceDetails deviceDetails=new DeviceDetails();
			// This id comes from DeviceSession, while the alias fallback below uses getDeviceId.
			deviceDetails.deviceId=new DeviceSession(AppUtils.getContext()).getDeviceId();
			deviceDetails.versionCodeName=getVersionCodeName();
			Context tempContext=context;
			boolean largeScreen = (tempContext.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_LARGE;
			boolean xLargeScreen = (context.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_XLARGE;
			boolean tablet=largeScreen || xLargeScreen;
			deviceDetails.deviceType=tablet?"Tablet":"Phone";
			deviceDetails.screenWidth=getScreenDimension(context, 1);
			deviceDetails.screenHeight=getScreenDimension(context, 2);
			deviceDetails.densityDpi=String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
			deviceDetails.networkInfo=AppUtils.getNetworkInfo(context);
			deviceDetails.networkDetails=AppUtils.getNetworkDetails();
			deviceDetails.osVersion=Build.VERSION.RELEASE;
			deviceDetails.model=android.os.Build.MODEL;
			Context storeContext=context;
			String alias=new PreferenceStore(storeContext).getString("alias_name");
			// A stored non-empty alias wins. A null or empty alias falls back to the device id.
			deviceDetails.alias=alias!=null && !alias.isEmpty()?alias:getDeviceId(storeContext);
			return deviceDetails;
		
		}catch(Exception ex){
		// Any failure while collecting gives null, so callers must check for it.
		return null;
		}

	}
}
