/*
 * Callback that receives a text menu's id and the option chosen in it.
 */
package com.zenmeren.cointeractiveviewer.menu.listeners;

/**
 * Receives the option chosen in a text menu of MenuManagerFragment.
 */
public interface IOnListItemSelected {

	void onListItemSelected(String listId, String option);
}
