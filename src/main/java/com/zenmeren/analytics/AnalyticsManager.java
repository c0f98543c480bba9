/*
 * Wraps one Google Analytics tracker so that callers can send event and screen hits. Shared custom
 * metrics, dimensions and raw hit parameters are kept in maps and copied onto each hit when it is
 * sent. The constructor builds the tracker and sets a 30-second local dispatch period. Later
 * setters change only the stored maps or tracker fields, so they affect only hits sent after the
 * call. When the period is 0, each track method flushes queued hits itself right after sending.
 */
package com.zenmeren.analytics;

import android.content.Context;

import com.zenmeren.commons.tracker.ITrackerProvider;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.AppViewBuilder;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Google Analytics implementation of {@link ITrackerProvider}.
 * Custom metrics, dimensions and hit parameters set here are added to every hit sent.
 */
public class AnalyticsManager implements ITrackerProvider {

	/**
	 * Seconds between automatic dispatches of queued hits, passed to setLocalDispatchPeriod.
	 */
	private static final int DEFAULT_FREQUENCY = 30; 

	private GoogleAnalytics analytics;
    private Tracker tracker;
    private Context cxt;
    /**
     * Keyed by custom dimension index; putting the same index again replaces the earlier value.
     */
    private HashMap<Integer, String> dimensionValues = new HashMap<Integer, String>();
    private HashMap<Integer, Integer> metricValues = new HashMap<Integer, Integer>();
    /**
     * Raw parameter names such as "&cs" mapped to values, which are applied to each builder with
     * set().
     */
    private HashMap<String, String> hitParams = new HashMap<String, String>();
    private String trackerName;
    /**
     * Kept alongside the library setting so the track methods can test for 0 and dispatch
     * manually.
     */
    private int frequency;
    
    public AnalyticsManager(Context context, String trackerId) {
        this.cxt = context;
        this.analytics = GoogleAnalytics.getInstance(context);
        // With dry run off, hits are really sent rather than only processed locally.
        this.analytics.setDryRun(false);
        this.tracker = this.analytics.newTracker(trackerId);
        this.setFrequency(DEFAULT_FREQUENCY);
        this.enableAdvertisingIdCollection(true);
    }

    public void enableLog() {
        GoogleAnalytics.getInstance(this.cxt).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
    }

    public void setFrequency(int frequency) {
    	this.frequency = frequency;
        this.analytics.setLocalDispatchPeriod(frequency);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    	this.tracker.enableAdvertisingIdCollection(enabled);
    }
    
    /**
     * Category, action and label come straight from the arguments; value is optional and is left
     * off the hit when null.
     */
    public void trackEvent(String categoryCode, String eventCode, String id, Long value) {
    	EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(categoryCode).setAction(eventCode).setLabel(id);
    	if (value != null) eventBuilder.setValue(value);
    	// Common info is filled after the event fields, so a hit parameter with the same name as
    	// an event field overwrites it.
    	this.fillHitBuilderWithCommonInfo(eventBuilder);
    	this.tracker.send(eventBuilder.build());
    	// A dispatch period of 0 means hits are sent immediately
    	if (this.frequency==0) this.analytics.dispatchLocalHits();
	}
    
    public void trackScreen(String code, String pageTitle) {
    	AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();
    	this.fillHitBuilderWithCommonInfo(appViewBuilder);
        // The screen name is set on the tracker, not on the builder, and cleared after sending so
        // that later event hits do not carry it.
        this.tracker.setScreenName(code);
        this.tracker.send(appViewBuilder.build());
        this.tracker.setScreenName(null);
        if (this.frequency==0) this.analytics.dispatchLocalHits();
    }
    
    /**
     * Copies metrics, then dimensions, then raw parameters onto the builder, each in the
     * unspecified order of its HashMap. The event overload repeats the same steps for the other
     * builder type.
     */
    private void fillHitBuilderWithCommonInfo(AppViewBuilder appViewBuilder) {
    	Iterator<Integer> iterMetric = this.metricValues.keySet().iterator();
    	Integer metricId;
    	while(iterMetric.hasNext()) {
    		metricId = iterMetric.next();
    		appViewBuilder.setCustomMetric(metricId, this.metricValues.get(metricId));
    	}
    	Iterator<Integer> iterDimension = this.dimensionValues.keySet().iterator();
    	Integer dimensionId;
    	while(iterDimension.hasNext()) {
    		dimensionId = iterDimension.next();
    		appViewBuilder.setCustomDimension(dimensionId, this.dimensionValues.get(dimensionId));
    	}
    	Iterator<String> iterParam= this.hitParams.keySet().iterator();
    	String paramId;
    	while(iterParam.hasNext()) {
    		paramId = iterParam.next();
    		appViewBuilder.set(paramId, this.hitParams.get(paramId));
    	}
    }
    
    private void fillHitBuilderWithCommonInfo(EventBuilder eventBuilder) {
    	Iterator<Integer> iterMetric = this.metricValues.keySet().iterator();
    	Integer metricId;
    	while(iterMetric.hasNext()) {
    		metricId = iterMetric.next();
    		eventBuilder.setCustomMetric(metricId, this.metricValues.get(metricId));
    	}
    	Iterator<Integer> iterDimension = this.dimensionValues.keySet().iterator();
    	Integer dimensionId;
    	while(iterDimension.hasNext()) {
    		dimensionId = iterDimension.next();
    		eventBuilder.setCustomDimension(dimensionId, this.dimensionValues.get(dimensionId));
    	}
    	Iterator<String> iterParam= this.hitParams.keySet().iterator();
    	String paramId;
    	while(iterParam.hasNext()) {
    		paramId = iterParam.next();
    		eventBuilder.set(paramId, this.hitParams.get(paramId));
    	}
    }

	public void setUserId(String userId) {
		// Set on the tracker itself rather than in the per-hit maps, so the user ID stays on every
		// later hit until it is set again.
		this.tracker.set("&uid", userId);
	}

	public void setDimension(Integer dimensionId, String value) {
		this.dimensionValues.put(dimensionId, value);
	}

	/**
	 * The string is parsed at once; a non-numeric value such as "12a" throws NumberFormatException
	 * here and nothing is stored.
	 */
	public void setMetric(Integer metricId, String value) {
		this.metricValues.put(metricId, Integer.parseInt(value));
	}
	
	public ITrackerProvider getTrackerProvider() {
	    return this;
    }

	@Override
	public String getTrackerName() {
		return this.trackerName ;
	}

	@Override
	public void setTrackerName(String trackerName) {
		this.trackerName= trackerName;
	}

	public void setCampaignSource(String source) {
		// Stored as a common hit parameter, so every following hit reports this campaign source.
		addHitParam("&cs",source);
	}

	/**
	 * Adds a parameter that is sent with every hit.
	 */
	public void addHitParam(String paramName, String paramValue){
		this.hitParams.put(paramName,paramValue);
	}
}
