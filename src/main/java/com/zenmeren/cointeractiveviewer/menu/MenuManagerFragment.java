/*
 * Shows a themed dialog listing one of three menus, chosen by the list id in its arguments: a
 * catalog's page index, a viewer menu for the current catalog page, or a library menu whose
 * entries the adapter derives from the id. onCreate reads the id and page from the arguments,
 * onCreateView inflates the views and installs the click handler, and every onResume rebuilds the
 * list through loadData. A tap goes either to the page listener (index mode) or to the item
 * listener with the list id and option, and then the dialog closes. The catalog, library,
 * listeners and flags live only in fields set by the constructors and setters, not in the argument
 * bundle.
 */
package com.zenmeren.cointeractiveviewer.menu;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuPageIndexManagerAdapter;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuTextManagerAdapter;
import com.zenmeren.cointeractiveviewer.menu.listeners.IOnListItemSelected;
import com.zenmeren.cointeractiveviewer.menu.listeners.IPageChangeListener;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.commons.i18n.I18nUtils;

public class MenuManagerFragment extends DialogFragment {
    /**
     * Argument bundle keys for the list id and the page index.
     */
    private static final String MENU_TYPE_ID = "MENU_TYPE_ID";
    private static final String MENU_PAGE_INDEX = "MENU_PAGE_INDEX";

    private ViewGroup m_vgRoot;
    private ViewGroup m_txtHeaderContainer;
    private TextView m_txtHeader;
    private ListView m_lvList;

    /**
     * Selects the branch in both loadData and the click handler: "MENU_TYPE_INDEX" for the page
     * index, "MENU_TYPE_VIEWER" for the page menu, any other id for the library menu.
     */
    private String mListId;

    private IOnListItemSelected listener;
    private IPageChangeListener pageListener;
    /**
     * Stays -1 when no page index was passed, as with the library factory; index mode compares it
     * with the tapped page.
     */
    private int currentPage = -1;


    /**
     * Null when the fragment is built from a library alone; the library is set on every
     * construction path except the no-argument one.
     */
    private InteractiveCatalog m_InteractiveCatalog;
    private Library m_Library;
    /**
     * These four flags reach the adapter only in the library-menu branch, and are pushed again on
     * each resume, so setting them before the dialog resumes affects the next load.
     */
    private boolean disableLogin;
	private boolean disableLogout;
	private boolean disableChangeLanguage;
    private boolean enableQRInMenu;
	
    public MenuManagerFragment() {
	}
    
	public MenuManagerFragment(InteractiveCatalog ctlg) {
        m_InteractiveCatalog = ctlg;
		// The library is taken from the catalog so that theme colors are available in the catalog
		// modes too.
		m_Library = ctlg.getLibraryCatalog().getLibrary();
	}
	
	public MenuManagerFragment(Library lib) {
		m_Library = lib;
	}
	
    /**
     * No page index is stored, so onCreate leaves currentPage at -1.
     */
    public static MenuManagerFragment newInstance(String pListId, Library lib) {
    	MenuManagerFragment fragment = new MenuManagerFragment(lib);
        Bundle args = new Bundle();
        args.putString(MENU_TYPE_ID, pListId);
        fragment.setArguments(args);
        return fragment;
    }

    public static MenuManagerFragment newInstance(String pListId, int currentPage, InteractiveCatalog ctlg) {
        MenuManagerFragment fragment = new MenuManagerFragment(ctlg);
        Bundle args = new Bundle();
        args.putString(MENU_TYPE_ID, pListId);
        args.putInt(MENU_PAGE_INDEX, currentPage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shortcut that fixes the list id to the page-index mode.
     */
    public static MenuManagerFragment newInstance(int currentPage, InteractiveCatalog ctlg) {
        MenuManagerFragment fragment = new MenuManagerFragment(ctlg);
        Bundle args = new Bundle();
        args.putString(MENU_TYPE_ID, "MENU_TYPE_INDEX");
        args.putInt(MENU_PAGE_INDEX, currentPage);
        fragment.setArguments(args);
        return fragment;
    }
    
    
	public IOnListItemSelected getListener() {
		return listener;
	}

	public void setListener(IOnListItemSelected listener) {
		this.listener = listener;
	}

    public IPageChangeListener getPageListener() {
        return pageListener;
    }

    public void setPageListener(IPageChangeListener pageListener) {
        this.pageListener = pageListener;
    }

    public boolean isDisableLogin() {
        return disableLogin;
    }

    public void setDisableLogin(boolean disableLogin) {
        this.disableLogin = disableLogin;
    }

    public boolean isDisableLogout() {
        return disableLogout;
    }

    public void setDisableLogout(boolean disableLogout) {
        this.disableLogout = disableLogout;
    }

    public boolean isDisableChangeLanguage() {
        return disableChangeLanguage;
    }

    public void setDisableChangeLanguage(boolean disableChangeLanguage) {
        this.disableChangeLanguage = disableChangeLanguage;
    }

    public boolean isEnableQRInMenu() {
        return enableQRInMenu;
    }

    public void setEnableQRInMenu(boolean enableQRInMenu) {
        this.enableQRInMenu = enableQRInMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (m_Library == null) {
            // Recreated by the system without the library, catalog and listeners it was built with.
            dismiss();
        }
        if (getArguments() != null) {
            mListId = getArguments().getString(MENU_TYPE_ID);
            // Defaults to -1 when the key is absent, matching the field's initial value.
            currentPage = getArguments().getInt(MENU_PAGE_INDEX, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_manager, container, false);
        m_vgRoot = (ViewGroup) rootView.findViewById(R.id.menu_manager_root);
        m_txtHeaderContainer = (ViewGroup) rootView.findViewById(R.id.menu_manager_header_container);
        m_txtHeader = (TextView)rootView.findViewById(R.id.menu_manager_header);
        m_lvList = (ListView) rootView.findViewById(R.id.menu_manager_listview);

        // The adapter is cast according to mListId, so it must be the adapter type that loadData
        // installs for the same id.
        m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                if("MENU_TYPE_INDEX".equals(mListId)){
                    MenuPageIndexManagerAdapter mma = (MenuPageIndexManagerAdapter) m_lvList.getAdapter();
                    if (mma != null) {
                        CatalogIndexPage ccip = (CatalogIndexPage) mma.getItem(position);
                        if (ccip != null){
                            // The page listener is notified only when the tapped page differs,
                            // e.g. currentPage 5 and a tap on page 5 just closes the dialog.
                            if(currentPage !=  ccip.getNumPage() && pageListener != null)
                                pageListener.onPageChangedFromIndex(ccip);
                        }
                        // Closes even when the item is null, but only once an adapter has been
                        // set.
                        dismiss();
                    }
                }else {
                    MenuTextManagerAdapter mma = (MenuTextManagerAdapter) m_lvList.getAdapter();
                    if (mma != null) {
                        String opt = (String) mma.getItem(position);
                        if (listener != null) {
                            // Hands back the list id with the option string so one listener can
                            // serve every text menu.
                            listener.onListItemSelected(mListId, opt);
                        }
                        dismiss();
                    }
                }
			}			
		});

		// The title feature has to be requested before the dialog's content view is set, which
		// DialogFragment does after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so an existing adapter is refilled rather than replaced.
		loadData();
	}
	
	private void loadData()
	{
		// 1. Establecer la cabecera.
        if("MENU_TYPE_INDEX".equals(mListId)) {
            m_txtHeader.setText(getTitleForHeader(mListId));
            MenuPageIndexManagerAdapter mma = (MenuPageIndexManagerAdapter) m_lvList.getAdapter();
            // The adapter and its current page are set up only the first time; later loads just
            // repopulate it.
            if( mma == null){
                mma = new MenuPageIndexManagerAdapter(getActivity(),m_InteractiveCatalog);
                m_lvList.setAdapter(mma);
                mma.setCurrentPage(currentPage);
            }
            // The divider uses the toolbar tint at half opacity; the other modes use the secondary
            // tint.
            m_lvList.setDivider(new ColorDrawable(COIUIUtils.colorWithAlpha(m_Library.getThemeToolbarTintColor(), 0.5f)));
            mma.populateAdapter();
            mma.notifyDataSetChanged();
        }else if("MENU_TYPE_VIEWER".equals(mListId)){
            // Only index mode shows the header; the other modes hide its container.
            m_txtHeaderContainer.setVisibility(View.GONE);
            MenuTextManagerAdapter mma = (MenuTextManagerAdapter) m_lvList.getAdapter();
            if (mma == null) {
                // Catalogs indexed by catalog page look up the page directly, others the index
                // page, both keyed by currentPage.
                if(m_InteractiveCatalog.getIndexType().equals(InteractiveCatalogIndexType.CATALOG_PAGE)){
                    mma = new MenuTextManagerAdapter(getActivity(), m_InteractiveCatalog.getPage(currentPage));
                }else
                    mma = new MenuTextManagerAdapter(getActivity(), m_InteractiveCatalog.getIndexPage(currentPage));
                m_lvList.setAdapter(mma);
            }
            mma.populateAdapter(mListId);
            mma.notifyDataSetChanged();
            m_lvList.setDivider(new ColorDrawable(COIUIUtils.colorWithAlpha(m_Library.getThemeToolbarTintSecondaryColor(), 0.5f)));
        }else {
            m_txtHeaderContainer.setVisibility(View.GONE);
            MenuTextManagerAdapter mma = (MenuTextManagerAdapter) m_lvList.getAdapter();
            if (mma == null) {
                mma = new MenuTextManagerAdapter(getActivity(), m_Library);
                m_lvList.setAdapter(mma);
            }
            mma.setDisableLogin(disableLogin);
            mma.setDisableLogout(disableLogout);
            mma.setDisableChangeLanguage(disableChangeLanguage);
            mma.setEnableQRInMenu(enableQRInMenu);
            mma.populateAdapter(mListId);
            mma.notifyDataSetChanged();
            m_lvList.setDivider(new ColorDrawable(COIUIUtils.colorWithAlpha(m_Library.getThemeToolbarTintSecondaryColor(), 0.5f)));
        }

        // A ColorDrawable has no intrinsic height, so the divider height is set explicitly after
        // each setDivider call.
        m_lvList.setDividerHeight(getActivity().getResources().getDimensionPixelSize(R.dimen.listdivider_height));

        // Theme colors are reapplied on each load, including the header text color when the header
        // is hidden.
        m_txtHeader.setTextColor(m_Library.getThemeToolbarTintColor());
        m_vgRoot.setBackgroundColor(m_Library.getThemeToolbarBackgroundColor());
	}
	
	/**
	 * Maps a list id to its translated title; any id not matched returns an empty string.
	 */
	private String getTitleForHeader(String listId) {

        if (listId.equals("MENU_TYPE_QUIOSCO")) {
            return I18nUtils.getTranslatedResource(R.string.TR_KIOSKO);
        } else if (listId.equals("MENU_TYPE_IDIOMAS")) {
            return I18nUtils.getTranslatedResource(R.string.TR_IDIOMAS);
        } else {
            return listId.equals("MENU_TYPE_INDEX") ? I18nUtils.getTranslatedResource(R.string.TR_SELECCIONE_LA_PAGINA_A_LA_QUE_DESEA_IR) : "";
        }
    }
	
}
