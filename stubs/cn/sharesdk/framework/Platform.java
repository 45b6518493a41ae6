// Stand-in for ShareSDK's cn.sharesdk.framework.Platform: a share target known by its name; no network.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

	public static final int ACTION_SHARE = 9;

	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** What is shared, as key/value pairs. */
	public static class ShareParams {

		private final HashMap<String, Object> params;

		public ShareParams(HashMap<String, Object> params) {
			this.params = params;
		}

		public void setTags(String[] tags) {
			params.put("tags", tags);
		}
	}
}
