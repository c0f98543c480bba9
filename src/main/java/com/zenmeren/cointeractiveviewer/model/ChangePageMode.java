/*
 * Ways of changing page; SLIDE is the only one defined.
 */
package com.zenmeren.cointeractiveviewer.model;

public enum ChangePageMode {
	SLIDE
}
