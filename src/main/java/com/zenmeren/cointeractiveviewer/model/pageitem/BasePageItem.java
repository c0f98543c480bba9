/*
 * Holds one page item's source path, frame and the actions to run for each event. The parser
 * builds it with src, then calls setFrame once and addAction for each action element, so the frame
 * values stay null until setFrame. Actions are grouped by event and kept in insertion order.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An item placed on a page layer ("image" or "webzip"), its file path relative to the catalog folder.
 */
public class BasePageItem {

	private String src;
	private LayoutNumericValueWrapper x;
	private LayoutNumericValueWrapper y;
	private LayoutNumericValueWrapper width;
	private LayoutNumericValueWrapper height;
	/**
	 * Only events that have at least one action get an entry.
	 */
	private HashMap<ActionEventType, ArrayList<BaseCatalogAction>> actionsForEvent = new HashMap<>();

	public BasePageItem(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}

	public LayoutNumericValueWrapper getX() {
		return x;
	}

	public LayoutNumericValueWrapper getY() {
		return y;
	}

	public LayoutNumericValueWrapper getWidth() {
		return width;
	}

	public LayoutNumericValueWrapper getHeight() {
		return height;
	}

	public void setFrame(LayoutNumericValueWrapper x, LayoutNumericValueWrapper y, LayoutNumericValueWrapper width, LayoutNumericValueWrapper height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * The live map; an event with no actions has no key, so get returns null rather than an empty
	 * list.
	 */
	public HashMap<ActionEventType, ArrayList<BaseCatalogAction>> getActionsForEvent() {
		return actionsForEvent;
	}

	public void addAction(ActionEventType event, BaseCatalogAction action) {
		// The list for an event is created on its first action, so later actions append to it.
		if (!actionsForEvent.containsKey(event)) {
			actionsForEvent.put(event, new ArrayList<BaseCatalogAction>());
		}
		actionsForEvent.get(event).add(action);
	}
}
