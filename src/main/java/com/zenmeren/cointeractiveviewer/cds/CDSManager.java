/*
 * Runs each request on a new thread and calls listeners on that thread; only checkCredentials
 * blocks its caller. On a 401, resolving a share token posts a login dialog to the main thread and
 * repeats the request with the entered credentials as query parameters. On success those
 * credentials are stored under the resolved application id. Availability and login use the load
 * info's own CDS base URL and application id when present, and otherwise the app's base URL and
 * the library id.
 */
package com.zenmeren.cointeractiveviewer.cds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.cds.webservice.resolveapplication.ICDSResolveApplicationListener;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.NetworkUtils;
import com.zenmeren.cointeractiveviewer.webservice.checkavailability.ICOICheckAvailabilityListener;
import com.zenmeren.commons.i18n.I18nUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Client of the CDS web services: share tokens (GET base/resolve/token), credentials
 * (GET base/login/appId) and availability (GET base/availability/appId). Answers are properties
 * text; error statuses carry the server's message.
 */
public class CDSManager {

	private final Context context;

	public CDSManager(Context context) {
		this.context = context;
	}

	public void resolveApplication(String shareToken, ICDSResolveApplicationListener listener) {
		// The first attempt carries no credentials; they are added only after the server asks for
		// them.
		resolve(shareToken, null, null, listener);
	}

	private void resolve(final String shareToken, final String username, final String password,
			final ICDSResolveApplicationListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder body = new StringBuilder();
					int status = NetworkUtils.request(COInteractiveViewerApplication.getInstance().getCDSBaseUrl()
							+ "/resolve/" + encode(shareToken) + credentials(username, password), null, body);
					if (status == HttpURLConnection.HTTP_OK) {
						Properties answer = properties(body);
						String applicationId = answer.getProperty("applicationId");
						// Credentials are stored only when this request carried them, keyed by the
						// resolved id rather than the token.
						if (username != null) {
							COInteractiveViewerApplicationCache.getInstance().setCurrentUsernameForLibraryId(username, applicationId);
							COInteractiveViewerApplicationCache.getInstance().setCurrentPasswordForLibraryId(password, applicationId);
						}
						listener.applicationResolved(applicationId, answer.getProperty("managerUrl"),
								answer.getProperty("cdsConfigUrl"));
					} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						// Every 401 asks again, so wrong credentials return to the dialog until a
						// request succeeds or the user cancels.
						askLogin(shareToken, listener);
					} else {
						listener.applicationResolvedWithError(body.toString());
					}
				} catch (IOException e) {
					// Callbacks run on the worker thread, so a listener has to move to the main
					// thread itself before touching views.
					listener.applicationResolvedWithError(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO));
				}
			}
		}.start();
	}

	private void askLogin(final String shareToken, final ICDSResolveApplicationListener listener) {
		// Posted to the main looper because resolve runs on a worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showLoginDialog(new ILoginDialogListener() {
					public void login(String username, String password) {
						resolve(shareToken, username, password, listener);
					}

					public void cancelled() {
						listener.applicationResolvedCancelledLogin();
					}
				});
			}
		});
	}

	public interface ILoginDialogListener {
		void login(String username, String password);

		void cancelled();
	}

	/** Asks for a username and password; call on the main thread with an Activity context. */
	public void showLoginDialog(final ILoginDialogListener listener) {
		final EditText username = new EditText(context);
		username.setHint(I18nUtils.getTranslatedResource(R.string.TR_USUARIO));
		final EditText password = new EditText(context);
		password.setHint(I18nUtils.getTranslatedResource(R.string.TR_CONTRASENA));
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(username);
		layout.addView(password);

		new AlertDialog.Builder(context)
		.setTitle(I18nUtils.getTranslatedResource(R.string.TR_INICIAR_SESION))
		.setView(layout)
		.setCancelable(false)
		.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_ACEPTAR), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				listener.login(username.getText().toString(), password.getText().toString());
			}
		})
		.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				listener.cancelled();
			}
		})
		.show();
	}

	public void checkAppAvailability(final LibraryLoadInfo info, final ICOICheckAvailabilityListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder body = new StringBuilder();
					// Any status other than 200 counts as fully blocked, with the response body as
					// the message.
					if (NetworkUtils.request(url(info, "/availability/"), null, body) != HttpURLConnection.HTTP_OK) {
						listener.applicationCompletelyBlocked(body.toString());
						return;
					}
					Properties answer = properties(body);
					String status = answer.getProperty("status");
					if ("available".equals(status)) {
						String limit = answer.getProperty("limit");
						// A missing limit is passed as null; limit=5 passes 5.
						listener.applicationAvailableWithLimitPublications(limit == null ? null : Integer.valueOf(limit));
					} else if ("updatesBlocked".equals(status)) {
						listener.applicationUpdatesBlocked(answer.getProperty("message"));
					} else {
						listener.applicationCompletelyBlocked(answer.getProperty("message"));
					}
				} catch (IOException e) {
					// A network failure counts as fully blocked, with no message.
					listener.applicationCompletelyBlocked(null);
				}
			}
		}.start();
	}

	/** Blocking: call off the main thread. */
	public boolean checkCredentials(LibraryLoadInfo info, String username, String password) throws IOException {
		// Only the status matters, so the body is read into a throwaway builder.
		return NetworkUtils.request(url(info, "/login/") + credentials(username, password), null, new StringBuilder())
				== HttpURLConnection.HTTP_OK;
	}

	private String url(LibraryLoadInfo info, String service) throws IOException {
		// For example, with no own base URL and no CDS id this gives appBase/login/libraryId.
		String base = info.getCdsBaseUrl() != null ? info.getCdsBaseUrl() : COInteractiveViewerApplication.getInstance().getCDSBaseUrl();
		return base + service + encode(info.getCdsApplicationId() != null ? info.getCdsApplicationId() : info.getLibraryId());
	}

	private static String credentials(String username, String password) throws IOException {
		// Empty when there is no username, so the same URL serves anonymous and logged-in calls;
		// both values are URL-encoded.
		return username == null ? "" : "?username=" + encode(username) + "&password=" + encode(password);
	}

	private static String encode(String value) throws IOException {
		// UnsupportedEncodingException is an IOException, so the helpers declare IOException.
		return URLEncoder.encode(value, "UTF-8");
	}

	private static Properties properties(StringBuilder body) throws IOException {
		Properties properties = new Properties();
		// Bodies use java.util.Properties key=value lines, such as status=available and limit=5.
		properties.load(new StringReader(body.toString()));
		return properties;
	}
}
