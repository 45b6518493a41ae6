/*
 * Carries one location fix from LocTimers to whoever handles its message; LocTimers fills it
 * through the nine-argument constructor, then sets the token and, after a successful reverse
 * geocode, the address and the search flag. Coordinates, battery, source, range and cmd are public
 * fields, so code may write them directly without the setters.
 */
package utils.objects;

import java.io.Serializable;

/**
 * One location fix of a watch. timestamp in seconds; from: 1 GPS, 2 WiFi, 3 mixed, 4 cell; range in
 * metres; battery in %. search: the address was reverse-geocoded; isplayed: the recording was played.
 */
public class LocBean implements Serializable {
	public double latitude, longitude;
	public int battery, from, range;
	public String cmd;
	private long timestamp;
	private String address, deviceid, token, recordFile;
	private boolean search, isplayed;

	/**
	 * Takes longitude before latitude; cmd, token and recordFile stay null and both flags stay
	 * false until set.
	 */
	public LocBean(long timestamp, double longitude, double latitude, int battery, String address, int from,
			int range, String deviceid) {
		this.timestamp = timestamp;
		this.longitude = longitude;
		this.latitude = latitude;
		this.battery = battery;
		this.address = address;
		this.from = from;
		this.range = range;
		this.deviceid = deviceid;
	}

	public LocBean(long timestamp, double longitude, double latitude, int battery, String address, int from,
			int range, String deviceid, String cmd) {
		// Delegates to the eight-argument form so that both constructors fill the shared fields
		// the same way.
		this(timestamp, longitude, latitude, battery, address, from, range, deviceid);
		this.cmd = cmd;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getRange() {
		return range;
	}

	public int getFrom() {
		return from;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getCmd() {
		return cmd;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Replacing the address here does not change search; callers set that flag separately.
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRecordFile() {
		return recordFile;
	}

	public void setRecordFile(String recordFile) {
		this.recordFile = recordFile;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public boolean isSearch() {
		return search;
	}

	public void setSearch(boolean search) {
		this.search = search;
	}

	public boolean isIsplayed() {
		return isplayed;
	}

	public void setIsplayed(boolean isplayed) {
		this.isplayed = isplayed;
	}
}
