/*
 * Backs a grid of library entries. populateAdapter copies the current load infos into the shown
 * items and appends a null entry, which getView draws as a "+" cell with no icon and no delete
 * button. Other cells show the cached library's title and icon; with nothing cached they show the
 * raw library id and no image. A cell's delete button reports its entry to the listener.
 * setLibraryLoadInfos only swaps the source list, and the shown items change on the next
 * populateAdapter call.
 */
package com.zenmeren.cointeractiveviewer.activities.libraries.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.libraries.ILibraryListListener;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import java.util.ArrayList;

/**
 * Grid cells of the libraries screen: one per library, then a null item for the add cell.
 */
public class ProjectListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<LibraryLoadInfo> libraryLoadInfos;
	/**
	 * Starts empty, so the grid shows nothing until populateAdapter runs.
	 */
	private ArrayList<LibraryLoadInfo> items = new ArrayList<LibraryLoadInfo>();
	private ILibraryListListener listener;

	public ProjectListAdapter(Context context, ArrayList<LibraryLoadInfo> libraryLoadInfos) {
		this.context = context;
		this.libraryLoadInfos = libraryLoadInfos;
	}

	public void setListener(ILibraryListListener listener) {
		this.listener = listener;
	}

	public void setLibraryLoadInfos(ArrayList<LibraryLoadInfo> libraryLoadInfos) {
		this.libraryLoadInfos = libraryLoadInfos;
	}

	public void populateAdapter() {
		// Copies the list so that appending the null entry leaves the caller's list unchanged.
		items = new ArrayList<LibraryLoadInfo>(libraryLoadInfos);
		items.add(null);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps the visibility set for its previous item, so both branches below
		// set the icon and delete button visibility explicitly.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_project_list, parent, false);
		}

		TextView title = (TextView) convertView.findViewById(R.id.item_project_list_title);
		ImageView icon = (ImageView) convertView.findViewById(R.id.item_project_list_icon);
		View deleteButton = convertView.findViewById(R.id.item_project_list_delete);

		final LibraryLoadInfo libraryLoadInfo = items.get(position);

		if (libraryLoadInfo == null) {
			title.setText("+");
			icon.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			return convertView;
		}

		Library library = libraryLoadInfo.getCachedLibrary();
		title.setText(library != null ? library.getTitle() : libraryLoadInfo.getLibraryId());

		icon.setVisibility(View.VISIBLE);
		COInteractiveViewerApplication.getInstance().getImageLoader()
				.displayImage(library != null ? library.getIconUrl() : null, icon);

		deleteButton.setVisibility(View.VISIBLE);
		// Each bind installs a new listener that replaces the one from the cell's previous item,
		// so delete acts on the entry now shown. setListener must have been called before any
		// click.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.deleteLibraryLoadInfo(libraryLoadInfo);
			}
		});

		return convertView;
	}
}
