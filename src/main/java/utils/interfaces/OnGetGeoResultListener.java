package utils.interfaces;

import java.util.ArrayList;

import utils.objects.GeofenceBean;

/** Result of DownloadGeofenceAsync; the list is empty on failure. */
public interface OnGetGeoResultListener {
	void onResult(int status, ArrayList<GeofenceBean> list);
}
