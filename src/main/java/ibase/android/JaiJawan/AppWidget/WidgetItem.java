package ibase.android.JaiJawan.AppWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofenced place shown on the widget, kept as JSON in the "widgetdata" preferences: its title,
 * geofence id, "HH:mm" time range, point, action buttons (name and action XML), and the distance
 * and time left that the last location gave it.
 */
public class WidgetItem {
    private String title;
    private String geofenceId;
    private String startTime;
    private String endTime;
    private double latitude;
    private double longitude;
    private int actionCount;
    private List<String> buttonNames = new ArrayList<>();
    private List<String> buttonActions = new ArrayList<>();
    private long timeDiff;
    private double distance;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void setTimeRange(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
    }

    public void addAction(String buttonName, String actionXml) {
        buttonNames.add(buttonName);
        buttonActions.add(actionXml);
    }

    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
