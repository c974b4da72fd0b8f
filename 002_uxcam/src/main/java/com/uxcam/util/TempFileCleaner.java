/*
 * Walks the folders under the temp directory, other than the current device's. Each folder name is
 * one leading character followed by a device id. Empty folders are deleted. If the network is up,
 * three kinds of files are uploaded from the rest: pending files, camera videos from the folder
 * itself, and screen videos from its ".screen" subfolder. Each file is sent only when
 * HttpPostService.canUpload accepts it. Exceptions stop the scan and are printed.
 */
package com.uxcam.util;

import android.annotation.TargetApi;
import android.content.Context;

import com.uxcam.datamodel.DeviceSession;
import com.uxcam.file.FileSender;
import com.uxcam.file.StoragePaths;
import com.uxcam.service.HttpPostService;
import com.uxcam.video.VideoUploader;

import java.io.File;

/**
 * Removes empty temporary directories of other sessions and uploads the files left in the others.
 */
@TargetApi(9)
public class TempFileCleaner {
	private Context context;
	private static final String tag=TempFileCleaner.class.getSimpleName();
	public TempFileCleaner(Context context){
		this.context=context;
	}
	/**
	 * Removes empty temporary directories and uploads pending files of the others.
	 */
	public final void cleanUp(){
		try{
			File fl=new File(StoragePaths.getTempDir());
			File[] fList=fl.listFiles();//Gives all folders	
			if(fList!=null){
				for (File f : fList) {
					// Drops the first character, so the rest is compared with this device's id.
					// The current device's folder is never touched.
					String id=f.getName().substring(1);
					if(f!=null && !id.equals(new DeviceSession(context).getDeviceId())){
						File[] cList=f.listFiles();
						if(cList!=null){
							// Only an empty folder is deleted. A non-empty one is kept until its
							// files are uploaded.
							if(cList.length==0) f.delete();
							else if(NetworkUtils.isNetworkAvailable(context)){
								uploadPendingFiles(f);
								uploadCameraVideos(f);
								uploadScreenVideos(f);
							}
						}
					}
				}}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	private void uploadCameraVideos(File deviceDirectory){
		String deviceID=deviceDirectory.getName().substring(1);
		File recordDirectory=deviceDirectory;
		File[] videos=recordDirectory.listFiles(new CameraVideoFilter(this));
		if(videos.length>0){
			for(File video:videos){
				if(HttpPostService.canUpload(video)){
					new VideoUploader(context).sendVideo(video, deviceID,"camera");
				}
			}
		}
	}
	private void uploadPendingFiles(File directory){
		File[] fList=directory.listFiles(new PendingFileFilter(this));
		if(fList!=null){
			for (File f : fList) {
				if(HttpPostService.canUpload(f)){
					new FileSender(context).sendFile(f);}
			}
		}
	}
	private void uploadScreenVideos(File deviceDirectory){
		String deviceID=deviceDirectory.getName().substring(1);
		// If the subfolder is missing, listFiles gives null and nothing is sent.
		File screenDirectory=new File(deviceDirectory+"/.screen/");
		File[] screenVideos=screenDirectory.listFiles(new ScreenVideoFilter(this));
		if(screenVideos!=null){
			for(File video:screenVideos){
				if(HttpPostService.canUpload(video)){
					// Uses the application context from AppUtils rather than the stored context.
					new VideoUploader(AppUtils.getContext()).sendVideo(video, deviceID, "screen");}
			}
		}
	}
}
