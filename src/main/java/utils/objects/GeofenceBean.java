/*
 * Carries one safe zone's settings, set once through the constructor and read through getters with
 * no setters; being Serializable, it can be passed in an Intent or Bundle.
 */
package utils.objects;

import java.io.Serializable;

/** One safe zone of a device as downloaded from the server (a safe_zone_table row). */
public class GeofenceBean implements Serializable {
	private String devID, geofenceName, geofenceAddr;
	/**
	 * Times, work days, radius and level are stored as the ints received, with no range check.
	 */
	private int geofenceID, enterTime, leaveTime, workDay, radius, safeLevel;
	private double latitude, longitude;

	/**
	 * Latitude comes before longitude here, the reverse of LocBean's constructor, so swapping them
	 * at a call site compiles but moves the zone.
	 */
	public GeofenceBean(String devID, int geofenceID, String geofenceName, String geofenceAddr, double latitude,
			double longitude, int enterTime, int leaveTime, int workDay, int radius, int safeLevel) {
		this.devID = devID;
		this.geofenceID = geofenceID;
		this.geofenceName = geofenceName;
		this.geofenceAddr = geofenceAddr;
		this.latitude = latitude;
		this.longitude = longitude;
		this.enterTime = enterTime;
		this.leaveTime = leaveTime;
		this.workDay = workDay;
		this.radius = radius;
		this.safeLevel = safeLevel;
	}

	public int getGeofenceID() {
		return geofenceID;
	}

	public int getSafeLevel() {
		return safeLevel;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public int getRadius() {
		return radius;
	}

	public String getGeofenceAddr() {
		return geofenceAddr;
	}

	public int getWorkDay() {
		return workDay;
	}

	public int getEnterTime() {
		return enterTime;
	}

	public int getLeaveTime() {
		return leaveTime;
	}

	public String getGeofenceName() {
		return geofenceName;
	}
}
