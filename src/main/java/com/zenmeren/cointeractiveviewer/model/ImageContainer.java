package com.zenmeren.cointeractiveviewer.model;

/**
 * Holder of an index image of a catalog page.
 */
public class ImageContainer {
}
