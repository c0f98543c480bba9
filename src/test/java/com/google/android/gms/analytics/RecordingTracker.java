package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** GA's real Tracker that also keeps each hit it sends, with the screen name the tracker adds to it. */
public class RecordingTracker extends Tracker {
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public RecordingTracker(Tracker tracker) {
		super(tracker.zzji(), tracker.get("&tid"), null);
		zza();
	}

	@Override
	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		sent.put("&cd", get("&cd"));
		hits.add(sent);
		super.send(hit);
	}
}
