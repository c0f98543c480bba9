/*
 * Builds content URIs that hand app files to other apps through the app's FileProvider.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UrlUtils {

    /**
     * Content URI of a file under the app's files, cache or external cache dir, served by the
     * app's FileProvider (authority &lt;package&gt;.fileprovider).
     */
    public static Uri openUriWithFileProvider(Context context, File file) {
        // FileProvider throws IllegalArgumentException for a file outside the roots configured for
        // this authority.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
