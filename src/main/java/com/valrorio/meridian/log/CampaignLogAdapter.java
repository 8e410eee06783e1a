/*
 * Shared instance with two maps keyed by campaign id: one of timestamped log lines and one of last
 * trigger times. Every method synchronizes on the instance, so threads logging and debug screens
 * reading see consistent maps. Log lines only ever grow; both reset methods clear trigger times
 * only.
 */
package com.valrorio.meridian.log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what happened to each campaign on this device (log lines and the last time it fired) for the
 * campaign debug screens.
 */
public class CampaignLogAdapter {

	private static final CampaignLogAdapter shared = new CampaignLogAdapter();

	private final Map<String, List<String>> logs = new HashMap<>();
	private final Map<String, Long> lastTriggered = new HashMap<>();

	public static CampaignLogAdapter getShared() {
		return shared;
	}

	public synchronized void log(String campaignId, String line) {
		List<String> lines = logs.get(campaignId);
		if (lines == null) {
			lines = new ArrayList<>();
			logs.put(campaignId, lines);
		}
		// Each line is prefixed with the current date and time in the device's default format.
		lines.add(DateFormat.getDateTimeInstance().format(new Date()) + " " + line);
	}

	public synchronized void setLastTriggered(String campaignId, long time) {
		lastTriggered.put(campaignId, time);
	}

	public synchronized void reset(String campaignId) {
		lastTriggered.remove(campaignId);
	}

	public synchronized void resetAll() {
		lastTriggered.clear();
	}

	public synchronized List<String> getLogsForCampaign(String campaignId) {
		List<String> lines = logs.get(campaignId);
		// Returns a copy, so the caller can iterate while logging goes on. An unknown id gives an
		// empty list.
		return lines != null ? new ArrayList<>(lines) : new ArrayList<String>();
	}

	public synchronized String getLastTriggeredStringForCampaign(String campaignId) {
		Long time = lastTriggered.get(campaignId);
		// Returns "-" for a campaign that has never fired, or one that has been reset.
		return time != null ? DateFormat.getDateTimeInstance().format(new Date(time)) : "-";
	}
}
