package com.zenmeren.cointeractiveviewer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.i18n.I18nUtils;

/**
 * Screen with an action bar in the colours of its current library, and progress and error dialogs.
 */
public abstract class ActionBarBaseActivity extends AppCompatActivity {

	private ProgressDialog progressDialog;

	public abstract Library getCurrentLibrary();

	protected void setActionBarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			SpannableString text = new SpannableString(title == null ? "" : title);
			text.setSpan(new ForegroundColorSpan(getThemeToolbarTintColor()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(text);
		}
	}

	protected void setUpButton(boolean enabled) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
		}
	}

	protected void hideActionBar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
	}

	protected void showActionBar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().show();
		}
	}

	protected void configureActionBarAppearance() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getThemeToolbarBackgroundColor()));
			setActionBarTitle(actionBar.getTitle() == null ? null : actionBar.getTitle().toString());
		}
	}

	protected int getThemeToolbarTintColor() {
		return getCurrentLibrary() != null ? getCurrentLibrary().getThemeToolbarTintColor() : Library.DEFAULT_TOOLBAR_TINT_COLOR;
	}

	protected int getThemeToolbarBackgroundColor() {
		return getCurrentLibrary() != null ? getCurrentLibrary().getThemeToolbarBackgroundColor() : Library.DEFAULT_TOOLBAR_BACKGROUND_COLOR;
	}

	protected int getThemeListCatalogsBackgroundColor() {
		return getCurrentLibrary() != null ? getCurrentLibrary().getThemeListCatalogsBackgroundColor() : Library.DEFAULT_LIST_CATALOGS_BACKGROUND_COLOR;
	}

	protected void showProgressDialog(String message) {
		showProgressDialog(message, false);
	}

	protected void showProgressDialog(String message, boolean cancelable) {
		hideProgressDialog();
		progressDialog = ProgressDialog.show(this, "", message, true, cancelable);
	}

	/** A determinate dialog; an open one only gets its message and progress updated. */
	protected void showProgressDialog(String message, int progress, int max) {
		if (progressDialog == null || progressDialog.isIndeterminate()) {
			hideProgressDialog();
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(message);
			progressDialog.show();
		}
		progressDialog.setMessage(message);
		progressDialog.setMax(max);
		progressDialog.setProgress(progress);
	}

	protected void hideProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// The window may already be gone
			}
			progressDialog = null;
		}
	}

	protected void showErrorMessage(String message) {
		new AlertDialog.Builder(this)
				.setTitle(I18nUtils.getTranslatedResource(R.string.TR_ERROR))
				.setMessage(message)
				.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), null)
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
