package unnamed;

import org.json.JSONObject;

/**
 * Community statistics as the server computes them from its reports and the calls the devices
 * report (see Protocol.getCommunityStats and Protocol.getRecentActivity).
 */
public class CommunityStats {
	public final StatsData data;

	public CommunityStats(JSONObject json) {
		data = new StatsData(json);
	}

	public static class StatsData {
		/** Decimal count of callers the community blocked. */
		public String callersBlocked;
		/** Decimal count of calls blocked of the most reported caller type. */
		public String blockedByType;
		/** Name of that caller type; empty when none was reported. */
		public String blockedByTitle;
		/** Decimal count of minutes saved by blocking. */
		public String minutesSaved;
		/** Reports filed. */
		public long reported;
		/** Calls blocked. */
		public Long blocked;

		public StatsData(JSONObject json) {
			callersBlocked = json.optString("callers_blocked", "0");
			blockedByType = json.optString("calltype_blocked", "0");
			blockedByTitle = json.optString("calltype_title", "");
			minutesSaved = json.optString("minutes", "0");
			reported = json.optLong("reports");
			blocked = json.optLong("blocked_count");
		}
	}
}
