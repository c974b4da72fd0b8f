package com.uxcam;

import com.uxcam.activity.ActivityTracker;
import com.uxcam.util.Logger;

final class BackgroundCheckTask implements Runnable {
	final LifecycleTracker owner;

	BackgroundCheckTask(LifecycleTracker tracker) {
		owner = tracker;
	}

	@Override
	public final void run() {
		// Runs two seconds after a pause; it reports the background only if no resume came since,
		// and only once per change.
		if (owner.inForeground && owner.paused) {
			owner.inForeground = false;
			Logger.debug(LifecycleTracker.tag, "went background");
			ActivityTracker.stopServices();

			for (Object listener : owner.listeners) {
				
			}
		}
	}
}
