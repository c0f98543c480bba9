/*
 * Checks the intent LibraryOpenUtils builds for each catalog type. PDF and OTHER files go out as
 * ACTION_VIEW content URIs with a MIME type. WEB catalogs go to BrowserActivity with either their
 * url or a file Uri to an index.html. VIDEO goes to VideoActivity with a file Uri and a parsed
 * background color. openCatalog, called here with true, must also finish the calling activity.
 */
package com.zenmeren.cointeractiveviewer.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.activities.browser.BrowserActivity;
import com.zenmeren.cointeractiveviewer.activities.video.VideoActivity;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class LibraryOpenUtilsTest extends TestSupport {

    /** Written where a remote library of that id is cached. */
    public static File writeLibrary(String id, String attrs, String catalogs) throws Exception {
        // Attribute values are single-quoted, and id goes unescaped into both the path and the
        // XML. For example, id "t" gives library_t/t-library.xml.
        return write(new File(COInteractiveViewerApplication.getInstance().getExternalCacheDir(), "library_" + id + "/" + id + "-library.xml"),
                "<library id='" + id + "' title='T' " + attrs + ">" + catalogs + "</library>");
    }

    /**
     * Parsed library under test; open() looks catalogs up in it, so it must be set first.
     */
    private Library lib;

    /**
     * Only builds the intent and passes null as the last argument, so most checks need no started
     * activity.
     */
    private Intent open(String id) {
        return LibraryOpenUtils.getOpenCatalogIntent(app, lib.getCatalogWithId(id), null);
    }

    @Test
    public void opensEachCatalogType() throws Exception {
        File f = writeLibrary("t", "", "<catalog id='p' type='PDF' file='p.pdf'/><catalog id='o' type='OTHER' file='d.txt'/>"
                + "<catalog id='w' type='WEB' urlMode='true' url='http://h/w' showTitle='true' socialShareText='hi'/>"
                + "<catalog id='h' type='WEB' webType='HTML'/><catalog id='z' type='WEB' webType='WEBZIP' file='z.zip'/>"
                + "<catalog id='v' type='VIDEO' file='v.mp4' backgroundColor='#FF0000'/><catalog id='u' type='VIDEO' urlMode='true' url='http://h/u'/>");
        // The expected file paths below resolve against dir, the folder that holds the library
        // file.
        File dir = f.getParentFile();
        lib = LibraryLoadInfo.localLibraryWithPath(f, "t").getCachedLibrary();
        // A last download path takes precedence over the catalog's own file: the PDF is expected
        // at files/p2.pdf, not at p.pdf beside the library.
        lib.getCatalogWithId("p").setLastDownloadPath(write(new File(app.getFilesDir(), "p2.pdf"), ""));

        Activity a = Robolectric.setupActivity(Activity.class);
        LibraryOpenUtils.openCatalog(a, lib.getCatalogWithId("p"), true, null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertTrue(a.isFinishing());
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        // Content URIs use a fileprovider authority with one root name per storage area: files for
        // getFilesDir and external_cache for the external cache dir.
        String provider = "content://com.cointeractive.demos.fileprovider/";
        assertEquals(provider + "files/p2.pdf", i.getDataString());
        i = open("o");
        assertEquals("text/plain", i.getType());
        // With no download path, an OTHER catalog resolves beside the library; here d.txt gives
        // text/plain.
        assertEquals(provider + "external_cache/library_t/d.txt", i.getDataString());

        // A urlMode WEB catalog passes url, showTitle and socialShareText as browser extras.
        i = open("w");
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://h/w", i.getStringExtra("EXTRA_URL"));
        assertTrue(i.getBooleanExtra("EXTRA_SHOW_TITLE", false));
        assertEquals("hi", i.getStringExtra("EXTRA_SHARE_TEXT"));
        // Both h and z must open as a file Uri to index.html inside a folder of that name beside
        // the library.
        assertEquals(Uri.fromFile(new File(dir, "h/index.html")).toString(), open("h").getStringExtra("EXTRA_URL"));
        assertEquals(Uri.fromFile(new File(dir, "z/index.html")).toString(), open("z").getStringExtra("EXTRA_URL"));
        assertEquals("http://h/u", open("u").getStringExtra("EXTRA_URL"));

        i = open("v");
        assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(dir, "v.mp4")), i.getParcelableExtra("EXTRA_VIDEO_URI"));
        // "#FF0000" must arrive as Color.RED, which is opaque red (0xFFFF0000).
        assertEquals(Color.RED, i.getIntExtra("EXTRA_BACKGROUND_COLOR", 0));
    }
}
