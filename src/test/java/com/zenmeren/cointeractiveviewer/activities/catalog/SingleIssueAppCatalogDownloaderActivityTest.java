/*
 * Checks SingleIssueAppCatalogDownloaderActivity against a local HTTP server. In one case the
 * issue is downloaded and unzipped, a browser is started on its index page, and the activity
 * finishes. In the other the issue file is missing, so an error dialog appears and OK closes the
 * screen. Each server takes a free port, read back into the library URL, so the tests don't depend
 * on a fixed one.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.activities.libraries.LibrariesMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtilsTest;
import com.zenmeren.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SingleIssueAppCatalogDownloaderActivityTest extends TestSupport {

    @Test
    public void downloadsTheIssueThenOpensIt() throws Exception {
        File data = Files.createTempDirectory("si").toFile();
        new File(data, "files").mkdir();
        // The issue zip holds only index.html; unzipping it must produce z/index.html next to the
        // library file that writeLibrary returns.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "files/z.zip")));
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("hi".getBytes());
        zip.close();
        // Port 0 lets the system choose a free port, read back below with getAddress().getPort().
        HttpServer server = StandInServer.start(0, data);
        File lib = LibraryOpenUtilsTest.writeLibrary("si", "singleIssueApp='true'", "<catalog id='z' type='WEB' webType='WEBZIP' file='z.zip'/>");
        LibrariesMenuActivity menu = Robolectric.setupActivity(LibrariesMenuActivity.class);
        // With singleIssueApp='true', opening the library starts the downloader, and the started
        // intent is used below to build it.
        menu.openLibraryLoadInfo(LibraryLoadInfo.remoteLibraryWithPath("http://localhost:" + server.getAddress().getPort() + "/files/si-library.xml", "si"));
        final SingleIssueAppCatalogDownloaderActivity a = Robolectric.buildActivity(SingleIssueAppCatalogDownloaderActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Finishing marks the end of the work, since the downloader finishes after
                // starting the next screen.
                return a.isFinishing();
            }
        });
        server.stop(0);
        File index = new File(lib.getParentFile(), "z/index.html");
        assertTrue(index.exists());
        // The next screen receives the unzipped index page as a file URI in EXTRA_URL.
        assertEquals(Uri.fromFile(index).toString(), shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_URL"));
    }

    @Test
    public void aMissingIssueGivesUnexpectedErrorAndClosesOnOk() throws Exception {
        // The served folder is empty, so the issue's p.pdf cannot be fetched.
        HttpServer server = StandInServer.start(0, Files.createTempDirectory("si").toFile());
        LibraryOpenUtilsTest.writeLibrary("sm", "singleIssueApp='true'", "<catalog id='p' type='PDF' file='p.pdf'/>");
        // The intent is built by hand here instead of going through the libraries screen.
        Intent intent = new Intent().putExtra("EXTRA_LIBRARY_LOAD_INFO",
                LibraryLoadInfo.remoteLibraryWithPath("http://localhost:" + server.getAddress().getPort() + "/files/sm-library.xml", "sm"));
        SingleIssueAppCatalogDownloaderActivity a = Robolectric.buildActivity(SingleIssueAppCatalogDownloaderActivity.class, intent).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        server.stop(0);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The failed fetch appears only as the generic "Unexpected error" message.
        assertEquals("Unexpected error", shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the OK click posted, after which the activity is finishing.
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
