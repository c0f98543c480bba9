/*
 * Pairs an action type with a value string. It also keeps two trigger lists, of keys and of voice
 * sentences, that start empty and are filled through their getters.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

import java.util.ArrayList;

/**
 * An action of a page item: go to a page number, open a URL, or run the actions bound to a COI key.
 */
public class BaseCatalogAction {

	public enum ActionType {
		GO_TO_PAGE, OPEN_URL, COI_KEY
	}

	private ActionType type;
	private String value;
	/**
	 * The getters return these lists themselves, so items added to a returned list belong to the
	 * action.
	 */
	private ArrayList<String> triggerKeys = new ArrayList<>();
	private ArrayList<String> triggerVoiceSentences = new ArrayList<>();

	public BaseCatalogAction(ActionType type, String value) {
		this.type = type;
		this.value = value;
	}

	public ActionType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public ArrayList<String> getTriggerKeys() {
		return triggerKeys;
	}

	public ArrayList<String> getTriggerVoiceSentences() {
		return triggerVoiceSentences;
	}
}
