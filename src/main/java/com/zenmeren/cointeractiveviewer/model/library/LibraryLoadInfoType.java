/*
 * isRemote treats the first two as remote; the other two resolve paths beside the library file.
 */
package com.zenmeren.cointeractiveviewer.model.library;

/**
 * Where a library is loaded from: a server (plain or through the CDS) or a file on the device
 * (synced from a computer, plain or with a CDS configuration beside it).
 */
public enum LibraryLoadInfoType {
	REMOTE, REMOTE_CDS, FILE_SHARING, LOCAL_CDS
}
