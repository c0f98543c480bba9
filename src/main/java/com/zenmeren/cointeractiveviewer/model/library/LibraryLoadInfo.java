/*
 * Describes where a library comes from and derives every device path and URL the library model
 * needs from its type, id and path. Remote types map to an app-data folder named after the id, and
 * local types to the folder of the XML file. getCachedLibrary parses whatever is at getLocalFile
 * through the application's library parser. The CDS application id and server URL are set after
 * construction (CDSConfigParser does this). All eight fields cross Parcel boundaries in a fixed
 * order that createFromParcel must read back the same way.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.commons.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * How to load a library: its id, where its XML file is (a URL or a file on the device) and its CDS
 * settings. A remote library is cached in its own folder of the app data dir; a local one lives
 * beside its file.
 */
public class LibraryLoadInfo implements Parcelable {

	private LibraryLoadInfoType type;
	private String libraryId;
	private String path;
	private String cdsConfigPath;
	private String cdsBaseUrl;
	/**
	 * Not set by any constructor; null until the CDS config has been read.
	 */
	private String cdsApplicationId;
	private String cdsServerUrl;
	private String initialLibraryXML;

	/**
	 * Leaves the CDS application id, server URL and initial package null.
	 */
	public LibraryLoadInfo(LibraryLoadInfoType type, String libraryId, String path, String cdsConfigPath, String cdsBaseUrl) {
		this.type = type;
		this.libraryId = libraryId;
		this.path = path;
		this.cdsConfigPath = cdsConfigPath;
		this.cdsBaseUrl = cdsBaseUrl;
	}

	public static LibraryLoadInfo remoteLibraryWithPath(String libraryUrl, String libraryId) {
		return new LibraryLoadInfo(LibraryLoadInfoType.REMOTE, libraryId, libraryUrl, null, null);
	}

	public static LibraryLoadInfo remoteCdsLibraryWithPath(String libraryUrl, String cdsConfigUrl, String cdsBaseUrl, String libraryId) {
		return new LibraryLoadInfo(LibraryLoadInfoType.REMOTE_CDS, libraryId, libraryUrl, cdsConfigUrl, cdsBaseUrl);
	}

	public static LibraryLoadInfo localLibraryWithPath(File libraryXmlFile, String libraryId) {
		// Local libraries keep an absolute path, and their base dir is its parent folder.
		return new LibraryLoadInfo(LibraryLoadInfoType.FILE_SHARING, libraryId, libraryXmlFile.getAbsolutePath(), null, null);
	}

	public static LibraryLoadInfo localCdsLibraryWithFile(File libraryFile, File cdsConfigFile, String libraryId) {
		// The CDS base URL comes from the application, not from the caller.
		return new LibraryLoadInfo(LibraryLoadInfoType.LOCAL_CDS, libraryId, libraryFile.getAbsolutePath(),
				cdsConfigFile.getAbsolutePath(), COInteractiveViewerApplication.getInstance().getCDSBaseUrl());
	}

	/** The library the manifest names (LIBRARY_URL, LIBRARY_ID), through the CDS when the app uses it. */
	public static LibraryLoadInfo createFromApplicationExtras(Activity activity) throws PackageManager.NameNotFoundException {
		// NameNotFoundException from the package manager propagates to the caller.
		Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		String libraryUrl = metaData.getString("LIBRARY_URL");
		// No LIBRARY_URL in the manifest means there is no library to load, so the result is null.
		if (libraryUrl == null) {
			return null;
		}
		String libraryId = metaData.getString("LIBRARY_ID");
		COInteractiveViewerApplication app = COInteractiveViewerApplication.getInstance();
		// The CDS config sits beside the library under a derived name: ".../shop-library.xml"
		// gives ".../shop-cds-config.xml".
		return app.useCDSForLibraryLoad()
				? remoteCdsLibraryWithPath(libraryUrl, libraryUrl.replace("-library.xml", "-cds-config.xml"), app.getCDSBaseUrl(), libraryId)
				: remoteLibraryWithPath(libraryUrl, libraryId);
	}

	public LibraryLoadInfoType getType() {
		return type;
	}

	public String getLibraryId() {
		return libraryId;
	}

	public String getPath() {
		return path;
	}

	public String getCdsConfigPath() {
		return cdsConfigPath;
	}

	public String getCdsBaseUrl() {
		return cdsBaseUrl;
	}

	public String getCdsApplicationId() {
		return cdsApplicationId;
	}

	public void setCdsApplicationId(String cdsApplicationId) {
		this.cdsApplicationId = cdsApplicationId;
	}

	public String getCdsServerUrl() {
		return cdsServerUrl;
	}

	public void setCdsServerUrl(String cdsServerUrl) {
		this.cdsServerUrl = cdsServerUrl;
	}

	public boolean isRemote() {
		// FILE_SHARING and LOCAL_CDS are local, so their files stay where the path points.
		return LibraryLoadInfoType.REMOTE.equals(type) || LibraryLoadInfoType.REMOTE_CDS.equals(type);
	}

	/** Folder of the library's catalogs and resources on this device. */
	public File getLocalBaseDir() {
		// For id "42", a remote library lives in the app data dir under "library_42".
		return isRemote() ? new File(COInteractiveViewerApplication.getInstance().getAppDataDir(), "library_" + libraryId)
				: new File(path).getParentFile();
	}

	/** The library XML file on this device: its cached copy for a remote library. */
	public File getLocalFile() {
		// For id "42", a remote library's cached copy is "library_42/42-library.xml".
		return isRemote() ? new File(getLocalBaseDir(), libraryId + "-library.xml") : new File(path);
	}

	public boolean hasCachedLibrary() {
		// Checks only that the file exists; getCachedLibrary may still return null if the file
		// does not parse.
		return getLocalFile().exists();
	}

	public Library getCachedLibrary() {
		if (!hasCachedLibrary()) {
			return null;
		}
		try {
			// The stream is closed in finally even when parsing throws.
			InputStream in = new FileInputStream(getLocalFile());
			try {
				return COInteractiveViewerApplication.getInstance().getInfoLibraryParser().parse(in, this);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getLibraryTitle() {
		Library library = getCachedLibrary();
		// Parses the whole cached file on every call.
		return library == null ? null : library.getTitle();
	}

	/** Path of a zip with the library file and its resources, shipped to be installed without download. */
	public String getInitialLibraryXML() {
		return initialLibraryXML;
	}

	public void setInitialLibraryXML(String initialLibraryXML) {
		this.initialLibraryXML = initialLibraryXML;
	}

	/** Unzips the initial package into the library's folder; true when a library file results. */
	public boolean processInitialLibraryPackage(Context context) {
		try {
			// Files go straight into the library's base dir, where getLocalFile will look for
			// them.
			FileUtils.unzip(new File(initialLibraryXML), getLocalBaseDir());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Success is judged by parsing the result, so a zip without the expected library file
		// gives false.
		return getCachedLibrary() != null;
	}

	public BaseLibraryDownloader getLibraryDownloader() {
		return new BaseLibraryDownloader(this);
	}

	/** A path relative to the library file as a URL: beside the remote file, or a file URL on this device. */
	public String processCatalogPath(String relativePath) {
		// A remote path ".../lib/x-library.xml" with "covers/1.jpg" gives ".../lib/covers/1.jpg".
		// A path with no slash has lastIndexOf -1, so only the relative path is left.
		return isRemote() ? path.substring(0, path.lastIndexOf('/') + 1) + relativePath
				: Uri.fromFile(new File(getLocalBaseDir(), relativePath)).toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes strings in the same order createFromParcel reads them; type must be non-null
		// here, because name() is called on it.
		dest.writeString(type.name());
		dest.writeString(libraryId);
		dest.writeString(path);
		dest.writeString(cdsConfigPath);
		dest.writeString(cdsBaseUrl);
		dest.writeString(cdsApplicationId);
		dest.writeString(cdsServerUrl);
		dest.writeString(initialLibraryXML);
	}

	public static final Creator<LibraryLoadInfo> CREATOR = new Creator<LibraryLoadInfo>() {
		@Override
		public LibraryLoadInfo createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads fill type, id, path,
			// cdsConfigPath and cdsBaseUrl in the order they were written.
			LibraryLoadInfo info = new LibraryLoadInfo(LibraryLoadInfoType.valueOf(in.readString()), in.readString(),
					in.readString(), in.readString(), in.readString());
			// The remaining three fields are assigned directly, in write order, because no
			// constructor takes them.
			info.cdsApplicationId = in.readString();
			info.cdsServerUrl = in.readString();
			info.initialLibraryXML = in.readString();
			return info;
		}

		@Override
		public LibraryLoadInfo[] newArray(int size) {
			return new LibraryLoadInfo[size];
		}
	};
}
