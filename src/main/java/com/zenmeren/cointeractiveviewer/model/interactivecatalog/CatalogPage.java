package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import android.content.Context;

import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogPageIndexPath;
import com.zenmeren.cointeractiveviewer.model.ChangePageMode;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWebZipItem;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single page of an interactive catalog. It holds three layer sets (horizontal for landscape,
 * vertical for portrait, universal for every orientation) plus page-level settings. Sizes and
 * background color are left null unless set, so the catalog's values are used instead.
 */
public class CatalogPage {

    //The catalog
    private InteractiveCatalog catalog;

    //The number of the catalog page
    private int pageNumber;

    //The catalog page horizontal layers
    private ArrayList<CatalogPageLayer> horizontalLayers;

    //The catalog page vertical layers
    private ArrayList<CatalogPageLayer> verticalLayers;

    //The catalog page universal layers
    private ArrayList<CatalogPageLayer> universalLayers;

    //The image container to load the horizontal index image
    private ImageContainer horizontalIndexImageContainer;

    //The image container to load the vertical index image
    private ImageContainer verticalIndexImageContainer;

    //The optional page title
    private String title;

    //The page description to be used in the custom index
    private String pageDescription;

    //The optional page id
    private String pageId;

    /** If set it's used instead of pageId for analytics purposes */
    private String analyticsId;

    //The actions for each page' event
    private HashMap<ActionEventType, ArrayList<BaseCatalogAction>> actionsForEvent;

    //Actions that are automatically triggered when page appears within the screen
    private ArrayList<BaseCatalogAction> autoTriggerActions;

    //Actions that are triggered when a voice recognition input matches with some of the actions key values
    private ArrayList<BaseCatalogAction> voiceTriggerActions;

    //The mode used when displaying content on an external display
    private ExternalDisplayModeType externalDisplayModeType;

    //Determines whether the horizontal page uses a vertical scroll pager
    private boolean horizontalPageVerticalScrollPager;

    //Determines whether the vertical page uses a vertical scroll pager
    private boolean verticalPageVerticalScrollPager;

    //Determines whether the page is shown in the custom catalog index or not
    private boolean showInCustomIndex;

    /** Child pages of this page */
    private ArrayList<CatalogPage> childPages;

    /** Size for all orientations (both for landscape/portrait) */
    private Size universalSize;

    /** Size only for landscape (horizontalLayers) */
    private Size horizontalSize;

    /** Size only for portrait (verticalLayers) */
    private Size verticalSize;

    /** Parent catalog page; null if this is not a child page */
    private CatalogPage parentCatalogPage;

    /** Background color for the catalog page; falls back to the catalog one if not set */
    private Integer backgroundColor;

    /** Determines the change page mode from and to this page in horizontal mode */
    private ChangePageMode horizontalChangePageMode;
    /**
     * Like horizontalChangePageMode, these stay null until set. Their getters do no fallback.
     */
    private ChangePageMode rightHorizontalChangePageMode;
    private ChangePageMode leftHorizontalChangePageMode;

    /** Determines the change page mode from and to this page in vertical mode */
    private ChangePageMode verticalChangePageMode;
    private ChangePageMode rightVerticalChangePageMode;
    private ChangePageMode leftVerticalChangePageMode;

    /** Determines whether tap navigation is ennabled in this page. It is used in horizontal mode */
    private Boolean enableTapNavigationHorizontal;

    /** Determines whether tap navigation is ennabled in this page. It is used in vertical mode */
    private Boolean enableTapNavigationVertical;

    /** Admob unit id to show the ad for this page */
    private String adMobUnitId;

    /** Admob test devices UUID to show the ad for this page */
    private String adMobTestDevices;

    /** Contains the downloadable resources needed for this catalog page */
    private ArrayList<DownloadableResource> downloadableResources;

    /** Voice actions looked up by the list of layers they belong to */
    private HashMap<ArrayList<CatalogPageLayer>, ArrayList<BaseCatalogAction>> voiceActionsHash;


    /**
     * Constructor
     * @param catalog The parent catalog
     */
    public CatalogPage(InteractiveCatalog catalog) {
        // Lists and maps start empty so the loops here never see null. The setters can still
        // replace them, including with null.
        this.catalog = catalog;
        this.horizontalLayers = new ArrayList<>();
        this.verticalLayers = new ArrayList<>();
        this.universalLayers = new ArrayList<>();
        this.autoTriggerActions = new ArrayList<>();
        this.voiceTriggerActions = new ArrayList<>();
        this.childPages = new ArrayList<>();
        this.actionsForEvent = new HashMap<>();
        this.voiceActionsHash = new HashMap<>();
        // Pages mirror onto an external display unless told otherwise.
        this.externalDisplayModeType = ExternalDisplayModeType.MIRROR;
    }

    public InteractiveCatalog getCatalog() {
        return catalog;
    }

    public void setCatalog(InteractiveCatalog catalog) {
        this.catalog = catalog;
    }

    /**
     * pageNumber is a primitive int, so passing null throws a NullPointerException on unboxing.
     * getPageNumber never returns null.
     */
    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageNumber() {
        return this.pageNumber;
    }

    public ArrayList<CatalogPageLayer> getHorizontalLayers() {
        return horizontalLayers;
    }

    public void setHorizontalLayers(ArrayList<CatalogPageLayer> horizontalLayers) {
        this.horizontalLayers = horizontalLayers;
    }

    public ArrayList<CatalogPageLayer> getVerticalLayers() {
        return verticalLayers;
    }

    public void setVerticalLayers(ArrayList<CatalogPageLayer> verticalLayers) {
        this.verticalLayers = verticalLayers;
    }

    public ArrayList<CatalogPageLayer>getUniversalLayers() {
        return this.universalLayers;
    }

    public void setUniversalLayers(ArrayList<CatalogPageLayer> universalLayers) {
        this.universalLayers = universalLayers;
    }

    public ImageContainer getHorizontalIndexImageContainer() {
        return this.horizontalIndexImageContainer;
    }

    public void setHorizontalIndexImageContainer(ImageContainer horizontalIndexImageContainer) {
        this.horizontalIndexImageContainer = horizontalIndexImageContainer;
    }

    public ImageContainer getVerticalIndexImageContainer() {
        return this.verticalIndexImageContainer;
    }

    public void setVerticalIndexImageContainer(ImageContainer verticalIndexImageContainer) {
        this.verticalIndexImageContainer = verticalIndexImageContainer;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageDescription() {
        return pageDescription;
    }

    public void setPageDescription(String pageDescription) {
        this.pageDescription = pageDescription;
    }

    public String getPageId() {
        return this.pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getAnalyticsId() {
        // analyticsId takes priority. This returns null only when neither analyticsId nor pageId
        // is set.
        return analyticsId==null?pageId:analyticsId;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public HashMap<ActionEventType, ArrayList<BaseCatalogAction>> getActionsForEvent() {
        return actionsForEvent;
    }

    public void setActionsForEvent(HashMap<ActionEventType, ArrayList<BaseCatalogAction>> actionsForEvent) {
        this.actionsForEvent = actionsForEvent;
    }

    public ExternalDisplayModeType getExternalDisplayModeType() {
        return externalDisplayModeType;
    }

    public void setExternalDisplayModeType(ExternalDisplayModeType externalDisplayModeType) {
        this.externalDisplayModeType = externalDisplayModeType;
    }

    public boolean isHorizontalPageVerticalScrollPager() {
        return horizontalPageVerticalScrollPager;
    }

    public void setHorizontalPageVerticalScrollPager(boolean horizontalPageVerticalScrollPager) {
        this.horizontalPageVerticalScrollPager = horizontalPageVerticalScrollPager;
    }

    public boolean isVerticalPageVerticalScrollPager() {
        return verticalPageVerticalScrollPager;
    }

    public void setVerticalPageVerticalScrollPager(boolean verticalPageVerticalScrollPager) {
        this.verticalPageVerticalScrollPager = verticalPageVerticalScrollPager;
    }

    public boolean isShowInCustomIndex() {
        return showInCustomIndex;
    }

    public void setShowInCustomIndex(boolean showInCustomIndex) {
        this.showInCustomIndex = showInCustomIndex;
    }

    public void setHorizontalSize(Size horizontalSize) {
        this.horizontalSize = horizontalSize;
    }

    public void setVerticalSize(Size verticalSize) {
        this.verticalSize = verticalSize;
    }

    public void setUniversalSize(Size universalSize) {
        this.universalSize = universalSize;
    }

    /** If there's no specific horizontal size set up it will return the general catalog size */
    public Size getHorizontalSize() {
        // The page value wins when set. Otherwise the catalog must be non-null, because it is
        // asked for its size.
        return horizontalSize!=null?horizontalSize:catalog.getHorizontalSize();
    }

    /** If there's no specific vertical size set up it will return the general catalog size */
    public Size getVerticalSize() {
        return verticalSize!=null?verticalSize:catalog.getVerticalSize();
    }

    /** If there's no specific universal size set up it will return the general catalog size */
    public Size getUniversalSize() {
        return universalSize!=null?universalSize:catalog.getUniversalSize();
    }

    public String getAdMobUnitId() {
        return adMobUnitId;
    }

    public void setAdMobUnitId(String adMobUnitId) {
        this.adMobUnitId = adMobUnitId;
    }

    public String getAdMobTestDevices() {
        return adMobTestDevices;
    }

    public void setAdMobTestDevices(String adMobTestDevices) {
        this.adMobTestDevices = adMobTestDevices;
    }

    /**
     * Toggles the bookmark
     */
    public void toggleBookmark()
    {
        // Reads the current state, then flips it, so this page ends up in the opposite bookmark
        // state.
        if (isBookmarked())
        {
            removeBookmark();
        }
        else
        {
            addBookmark();
        }
    }

    /**
     * Getter for checking if the page is marked as bookmarked or not
     * @return boolean Whether the page is marked as bookmarked or not
     */
    public boolean isBookmarked() {
        // Bookmark state lives in the catalog and is keyed only by the page number, not by the
        // full index path.
        return this.catalog.getBookmarks().contains(this.pageNumber);
    }

    /**
     * Adds a bookmark for this page
     */
    public void addBookmark() {
        this.catalog.addBookmarkedPage(this.pageNumber);
    }

    /**
     * Removes the bookmark for this page
     */
    public void removeBookmark() {
        this.catalog.removeBookmarkedPage(this.pageNumber);
    }

    public ArrayList<BaseCatalogAction> getAutoTriggerActions() {
        return autoTriggerActions;
    }

    /**
     * Gets the voice triggers that are needed to be recognized for the current layout
     * @param context Context
     * @return ArrayList<BaseCatalogAction> The voice actions needed at current layout
     */
    public ArrayList<BaseCatalogAction> getVoiceTriggerActions(Context context) {

        ArrayList<BaseCatalogAction> actions;
        // MAGAZINE_2x1_ADAPTABLE catalogs always use the universal layers, whatever the device
        // orientation. All other navigation types pick landscape or portrait per page.
        if (this.catalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)) {
            //Universal layout
            actions = this.getVoiceTriggerActionsInLayers(this.getUniversalLayers());
        } else {
            if (COIUIUtils.isCurrentOrientationForCatalogPageLandscape(context, this)) {
                //Landscape
                actions = this.getVoiceTriggerActionsInLayers(this.getHorizontalLayers());
            } else {
                //Portrait
                actions = this.getVoiceTriggerActionsInLayers(this.getVerticalLayers());
            }
        }
        return actions;
    }

    /**
     * Gets the voice triggers that are needed to be recognized for the specified layers
     * @param layers List of layers
     * @return ArrayList<BaseCatalogAction> The voice actions needed for the specified layers
     */
    private ArrayList<BaseCatalogAction> getVoiceTriggerActionsInLayers(ArrayList<CatalogPageLayer> layers) {

        //Check in hash first
        ArrayList<BaseCatalogAction> allActions = voiceActionsHash.get(layers);
        // Each call that gets here rebuilds the list from the layers. voiceActionsHash is only
        // read in this class, never written.
        if (allActions==null) {
            allActions = new ArrayList<>();

            //Retrieve all actions that triggers when a voice command is recognized
            for (CatalogPageLayer layer : layers) {

                for (BasePageItem pageItem : layer.getItems()) {

                    HashMap<ActionEventType, ArrayList<BaseCatalogAction>> pageItemActionsForEventHash = pageItem.getActionsForEvent();
                    // Event types come out in HashMap order, which is unspecified, so the order of
                    // actions within one item is not stable. An action listed under two event
                    // types is added twice; there is no de-duplication.
                    for (ArrayList<BaseCatalogAction> actionsForEventType : pageItemActionsForEventHash.values()) {

                        for (BaseCatalogAction action : actionsForEventType) {

                            // Only actions with at least one trigger sentence count. A null
                            // sentence list is treated the same as an empty one.
                            if (action.getTriggerVoiceSentences() != null && action.getTriggerVoiceSentences().size() > 0) {
                                allActions.add(action);
                            }
                        }
                    }
                }
            }
        }


        return allActions;
    }

    public Integer getBackgroundColor() {
        // The page color wins when set. If it is not set, the catalog's value is returned
        // unchanged.
        return this.backgroundColor == null ? this.catalog.getBackgroundColor() : this.backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public ArrayList<CatalogPage> getChildPages() {
        return childPages;
    }

    public void setChildPages(ArrayList<CatalogPage> childPages) {
        this.childPages = childPages;
    }

    public CatalogPageIndexPath getCatalogPageIndex() {
        // A top-level page gives a one-element path. A child page gives (parent number, own
        // number): child 3 of page 1 gives (1, 3). Deeper nesting is not shown in the path.
        return this.getParentCatalogPage() == null
            ? new CatalogPageIndexPath(this.getPageNumber())
            : new CatalogPageIndexPath(this.getParentCatalogPage().getPageNumber(), this.getPageNumber());
    }

    public CatalogPage getParentCatalogPage() {
        return parentCatalogPage;
    }

    public void setParentCatalogPage(CatalogPage parentCatalogPage) {
        this.parentCatalogPage = parentCatalogPage;
    }

    public ChangePageMode getHorizontalChangePageMode() {
        return horizontalChangePageMode;
    }

    public void setHorizontalChangePageMode(ChangePageMode horizontalChangePageMode) {
        this.horizontalChangePageMode = horizontalChangePageMode;
    }

    public ChangePageMode getVerticalChangePageMode() {
        return verticalChangePageMode;
    }

    public void setVerticalChangePageMode(ChangePageMode verticalChangePageMode) {
        this.verticalChangePageMode = verticalChangePageMode;
    }

    public ChangePageMode getLeftHorizontalChangePageMode() {
        return leftHorizontalChangePageMode;
    }

    public void setLeftHorizontalChangePageMode(ChangePageMode leftHorizontalChangePageMode) {
        this.leftHorizontalChangePageMode = leftHorizontalChangePageMode;
    }

    public ChangePageMode getLeftVerticalChangePageMode() {
        return leftVerticalChangePageMode;
    }

    public void setLeftVerticalChangePageMode(ChangePageMode leftVerticalChangePageMode) {
        this.leftVerticalChangePageMode = leftVerticalChangePageMode;
    }

    public ChangePageMode getRightHorizontalChangePageMode() {
        return rightHorizontalChangePageMode;
    }

    public void setRightHorizontalChangePageMode(ChangePageMode rightHorizontalChangePageMode) {
        this.rightHorizontalChangePageMode = rightHorizontalChangePageMode;
    }

    public ChangePageMode getRightVerticalChangePageMode() {
        return rightVerticalChangePageMode;
    }

    public void setRightVerticalChangePageMode(ChangePageMode rightVerticalChangePageMode) {
        this.rightVerticalChangePageMode = rightVerticalChangePageMode;
    }

    /**
     * A Boolean, so null (not configured) is kept separate from false. Callers must handle null.
     */
    public Boolean getEnableTapNavigationHorizontal() {
        return enableTapNavigationHorizontal;
    }

    public void setEnableTapNavigationHorizontal(Boolean enableTapNavigationHorizontal) {
        this.enableTapNavigationHorizontal = enableTapNavigationHorizontal;
    }

    public Boolean getEnableTapNavigationVertical() {
        return enableTapNavigationVertical;
    }

    public void setEnableTapNavigationVertical(Boolean enableTapNavigationVertical) {
        this.enableTapNavigationVertical = enableTapNavigationVertical;
    }

    //region Webzip
    /**
     * Process required tasks for webzip items, for example, decompressing them
     */
    public void processWebzips() {

        // All three layer sets are processed, not just the one for the current orientation.
        // Repeated calls depend on unzipIfNeeded deciding whether any work is left.
        for (CatalogPageLayer layer : this.horizontalLayers) {
            processWebzips(layer);
        }
        for (CatalogPageLayer layer : this.universalLayers) {
            processWebzips(layer);
        }
        for (CatalogPageLayer layer : this.verticalLayers) {
            processWebzips(layer);
        }
    }

    /**
     * Process required tasks for webzip items in specified layer, for example, decompressing them
     */
    private void processWebzips(CatalogPageLayer layer) {

        // Only PageWebZipItem entries are touched. Other item types in the layer are skipped.
        for (BasePageItem basePageItem : layer.getItems()) {
            if (basePageItem instanceof PageWebZipItem) {

                PageWebZipItem pageWebZipItem = (PageWebZipItem) basePageItem;
                pageWebZipItem.unzipIfNeeded();
            }
        }
    }
    //endregion


    //region Previous downloads
    /**
     * Returns whether the page has all required resources in local library or not
     * @return Whether the page has all required resources in local library or not
     */
    public boolean hasAllResources() {

        boolean hasAllResources = true;
        List<DownloadableResource> downloadableResources = this.getDownloadableResources();
        // An empty resource list makes this return true. The check stops at the first missing
        // file.
        for (DownloadableResource downloadableResource : downloadableResources) {
            // Relative paths are resolved against the library catalog's local base dir. A missing
            // file in any resource means the page needs downloading.
            File fsPath = new File(this.getCatalog().getLibraryCatalog().getLocalBaseDir(), downloadableResource.getRelativePath());
            if (!fsPath.exists()) {

                hasAllResources = false;
                break;
            }
        }
        return hasAllResources;
    }

    /**
     * Gets the downloadable resources needed to display this page
     * @return List<DownloadableResources> Downloadable resources needed
     */
    public List<DownloadableResource> getDownloadableResources() {

        // The list is filled lazily on first use and then kept. Later changes in the catalog are
        // not seen unless the field is reset. A null result is fetched again on the next call.
        if (this.downloadableResources == null) {
            this.downloadableResources = this.getCatalog().getDownloadableResourcesForCatalogPage(this);
        }
        return this.downloadableResources;
    }
    //endregion


    //region Navigate to screen without page
    /**
     * Get actions in this catalog page for the passed COI key
     * @param coiKey The COI key
     * @param context The context
     * @return The actions found
     */
    public ArrayList<BaseCatalogAction> getActionsForCOIKey(String coiKey, Context context) {

        ArrayList<BaseCatalogAction> actions;
        // Same layer choice as getVoiceTriggerActions. Both must stay in step, or voice and
        // COI-key lookups would search different layers for the same screen.
        if(this.catalog.getNavigationType().equals(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE)) {
            //Universal layout
            actions = getActionsForCOIKeyInLayers(coiKey, this.getUniversalLayers());
        } else if (COIUIUtils.isCurrentOrientationForCatalogPageLandscape(context, this)) {
            //Landscape
            actions = getActionsForCOIKeyInLayers(coiKey, this.getHorizontalLayers());
        } else {
            //Portrait
            actions = getActionsForCOIKeyInLayers(coiKey, this.getVerticalLayers());
        }

        return actions;
    }

    /**
     * Get actions for the passed COI key in the passed layers
     * @param coiKey The COI key
     * @param layers The layers to check
     * @return The actions found
     */
    private ArrayList<BaseCatalogAction> getActionsForCOIKeyInLayers(String coiKey, ArrayList<CatalogPageLayer> layers) {
        // A new list is built on every call, so callers may modify it. It is empty when no action
        // has the key.
        ArrayList<BaseCatalogAction> actionsFound = new ArrayList<>();

        //Retrieve all actions for this COI key
        for (CatalogPageLayer layer : layers) {

            for (BasePageItem pageItem : layer.getItems()) {

                HashMap<ActionEventType, ArrayList<BaseCatalogAction>> pageItemActionsForEventHash = pageItem.getActionsForEvent();
                for (ArrayList<BaseCatalogAction> actionsForEventType : pageItemActionsForEventHash.values()) {

                    for (BaseCatalogAction action : actionsForEventType) {

                        // Unlike the voice check, there is no null guard here, so every action
                        // reached must return a non-null trigger key list. Matching is by equals
                        // on whole keys, not by prefix.
                        if (action.getTriggerKeys().contains(coiKey)) {
                            actionsFound.add(action);
                        }
                    }
                }
            }
        }

        return actionsFound;
    }
    //endregion
}
