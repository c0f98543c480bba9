/*
 * Plays a single video full screen from a URI passed in the intent, with the action bar hidden at
 * first. A tap on the video toggles the media controller and the action bar together. When
 * screenshot sharing is enabled, a menu item starts an AsyncTask. It grabs the frame at the
 * current playback position with MediaMetadataRetriever, writes it as a JPEG to app-private
 * storage and hands it to an ACTION_SEND chooser. A library from LibraryLoadInfo is optional and
 * only affects action bar appearance. Each onResume loads the URI again and starts playback.
 */
package com.zenmeren.cointeractiveviewer.activities.video;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.DeviceCommandActivityBroadcastReceiverHelper;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.GenericUtils;
import com.zenmeren.cointeractiveviewer.utils.UrlUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Actividad que permite mostrar un video
 */
public class VideoActivity extends ActionBarBaseActivity implements MediaPlayer.OnCompletionListener{

    private VideoView m_videoView; // Video view

    private Uri m_videoUri;

    private ViewGroup m_buttonsContainer;

    private boolean m_enableShareScreenshot;

    /**
     * Read only by dismissProgress; the capture task shows and hides its dialog through
     * showProgressDialog and hideProgressDialog.
     */
    private ProgressDialog m_progressDialog;

    private MediaController m_MediaController;

    public static final String EXTRA_VIDEO_URI = "EXTRA_VIDEO_URI";
    public static final String EXTRA_VIDEO_TITLE = "EXTRA_VIDEO_TITLE";
    public static final String EXTRA_SHOW_TITLE = "EXTRA_SHOW_TITLE";
    public static final String EXTRA_SHARE_SCREENSHOT = "EXTRA_SHARE_SCREENSHOT";
    public static final String EXTRA_BACKGROUND_COLOR = "EXTRA_BACKGROUND_COLOR";
    public static final String EXTRA_LIBRARY_LOAD_INFO = "EXTRA_LIBRARY_LOAD_INFO";

    private LibraryLoadInfo libraryLoadInfo;

    private Library library;

    private DeviceCommandActivityBroadcastReceiverHelper deviceCommandActivityBroadcastReceiverHelper;

    /**
     * Created during activity construction on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features and flags must be set before any content is added, which is why these
        // lines come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        libraryLoadInfo = getIntent().getParcelableExtra(EXTRA_LIBRARY_LOAD_INFO);

        // Both the load info and its cached library may be missing. The action bar is then left
        // unstyled and getCurrentLibrary returns null.
        if(libraryLoadInfo != null) {
            library = libraryLoadInfo.getCachedLibrary();

            if (library != null) {

                configureActionBarAppearance();
            }
        }

        // we get the videoView and initialize the onCompletionListener
        m_videoView = (VideoView) findViewById(R.id.activity_video_video_view);

        m_videoView.setOnCompletionListener(this);

        // m_MediaController is assigned further down. Touches only arrive after onCreate returns,
        // so it is set by then.
        m_videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP toggles, so a tap acts once and not once per touch event.
                // Returning true for every event keeps the VideoView's own touch handling from
                // running as well.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (! m_MediaController.isShown()) {
                        // The action bar is shown first and the controller follows 300 ms later.
                        showActionBar();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                m_MediaController.show();
                            }
                        }, 300);
                    } else {
                        m_MediaController.hide();
                        hideActionBar();
                    }
                }
                return true;
            }
        });

        m_MediaController = new MediaController(this);
        m_videoView.setMediaController(m_MediaController);

        // Apariencia de la actividad.
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.activity_video_root_layout);
        // Black is used when the caller passes no color.
        int backgroundColor = getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR, Color.BLACK);
        rootLayout.setBackgroundColor(backgroundColor);

        // Obtención del uri del vídeo a mostrar.
        m_videoUri = getIntent().getParcelableExtra(EXTRA_VIDEO_URI);

        // Determinación del título de la actividad.
        boolean showTitle = getIntent().getBooleanExtra(EXTRA_SHOW_TITLE, false);
        // The title is hidden by default. Without EXTRA_SHOW_TITLE the bar gets an empty string
        // even when a title was passed.
        setActionBarTitle(showTitle ? getIntent().getStringExtra(EXTRA_VIDEO_TITLE) : "");

        // Muestra el botón de compartir screenshot.
        m_enableShareScreenshot = getIntent().getBooleanExtra(EXTRA_SHARE_SCREENSHOT, false);

        // When the application's launch mode is "CATALOG", the up button is switched off.
        if ("CATALOG".equals(COInteractiveViewerApplication.getInstance().getLaunchMode())) {

            setUpButton(false);
        }

        hideActionBar();

        m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once the media is ready, the controller is shown for 1000 ms as a cue that it
                // exists.
                m_MediaController.show(1000);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();

        COInteractiveViewerApplication.getInstance().setCurrentActivity(this);

        loadVideo();
    }

    @Override
    public void onPause() {
        super.onPause();

        COInteractiveViewerApplication.getInstance().setCurrentActivity(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With sharing off, no items are inflated, but returning true still lets the menu be
        // displayed.
        if (m_enableShareScreenshot) {
            // Creación del botón para compartir imagen.
            getMenuInflater().inflate(R.menu.menu_one_item, menu);

            // Apariencia del botón.
            MenuItem item = menu.findItem(R.id.action_single);
            // The share icon is recolored to the toolbar tint so it matches the themed bar.
            Bitmap icon = GenericUtils.changeResourceColor(this, R.drawable.ic_action_share, getThemeToolbarTintColor());
            item.setIcon(new BitmapDrawable(getResources(), icon));
        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_single) {
            takeScreenshot();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    private void dismissProgress() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
        }
    }

    /**
     * Runs from onResume, so returning to the activity sets the URI again and restarts playback.
     */
    public void loadVideo() {
        m_videoView.setVideoURI(m_videoUri);

        m_videoView.start();
    }

    @Override
    public Library getCurrentLibrary() {
        return library;
    }

    // ------------------------------------------------------------------------------------------------------------------
    // MediaController related
    // ------------------------------------------------------------------------------------------------------------------

    public void togglePlayVideo() {
        if (m_videoView.isPlaying()) {
            m_videoView.stopPlayback();
        } else {
            m_videoView.resume();
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    // MediaPlayer.OnCompletionListener
    // ------------------------------------------------------------------------------------------------------------------

    public void onCompletion(MediaPlayer mp) {
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Screenshot
    // ------------------------------------------------------------------------------------------------------------------

    private void takeScreenshot() {
        ShareVideoAsyncTask task = new ShareVideoAsyncTask();
        task.execute();
    }

    /**
     * Both attempts run in doInBackground. The file field is set there and read in onPostExecute,
     * where the share intent needs it.
     */
    class ShareVideoAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private File file;

        @Override
        protected Boolean doInBackground(Void... params) {
            // A failed capture is retried once, still in the background.
            return extractImage() || extractImage();
        }

        private Boolean extractImage() {
            FileOutputStream fos = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {

                // The retriever opens the same URI a second time, apart from the VideoView, to
                // decode a still frame.
                retriever.setDataSource(VideoActivity.this, m_videoUri);

                LogUtils.d("Capturing screenshot at " + m_videoView.getCurrentPosition()); //this is in ms
                // The position is scaled from milliseconds to microseconds, so 2500 ms becomes
                // 2,500,000. The one-argument getFrameAtTime returns a key frame near that time,
                // which may not be the exact frame on screen.
                Bitmap bitmap = retriever.getFrameAtTime(m_videoView.getCurrentPosition() * 1000); //this is microseconds

                // The millisecond timestamp gives each capture, including a retry, its own file
                // name.
                String fileName = String.format("screenshot-%d.jpg", new Date().getTime());

                // openFileOutput writes into the app's private files directory, and
                // getFileStreamPath returns the File for that same name for later sharing.
                fos = openFileOutput(fileName, MODE_PRIVATE);
                file = getFileStreamPath(fileName);

                // JPEG quality 95 of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Posting through the handler shows the dialog on a later pass of the UI loop, after
            // this callback returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_CAPTURANDO_PANTALLA));
                }
            });

        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);


            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The dialog is hidden in both branches before the share sheet or the error
                    // message appears.
                    if (result) {
                        hideProgressDialog();

                        launchShareIntent();
                    } else {
                        // Both background attempts failed.
                        hideProgressDialog();
                        showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_CAPTURAR_LA_PANTALLA));
                    }
                }

                private void launchShareIntent() {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                    Uri screenshotUri = UrlUtils.openUriWithFileProvider(VideoActivity.this, file);
                    // From API 24 the intent grants read access to the returned URI so the
                    // receiving app can open the JPEG. It also asks for a new task.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sharingIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    sharingIntent.setType("image/jpeg");

                    // The screenshot goes to the receiving app as EXTRA_STREAM with MIME type
                    // image/jpeg.
                    sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
                    startActivity(sharingIntent);
                }
            });

        }
    }

}
