package com.zenmeren.cointeractiveviewer;

import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;

/**
 * The demo app: starts on the libraries screen.
 */
public class DemoApplication extends COInteractiveViewerApplication {

	@Override
	public Class getStartActivityClass() {
		return LibrariesMenuActivity.class;
	}

	@Override
	public int getSingleIssueAppDownloadIcon() {
		return R.drawable.icon;
	}
}
