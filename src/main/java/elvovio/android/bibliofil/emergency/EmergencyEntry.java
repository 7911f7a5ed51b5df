package elvovio.android.bibliofil.emergency;

/**
 * One emergency log entry, as EmergencyLogView adds it and as it is stored: type ("U" for a loan,
 * "I" for an item), unit, action, date and time (together the storage key), count, and the local
 * and remote users.
 */
public class EmergencyEntry {

    private String type = "-1";
    private String unit = "-1";
    private String action = "-1";
    private String date = "-1";
    private String time = "-1";
    private int count = -1;
    private int localUser = -1;
    private String remoteUser = "-1";

    String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    String getUnit() {
        return unit;
    }

    void setUnit(String unit) {
        this.unit = unit;
    }

    String getAction() {
        return action;
    }

    void setAction(String action) {
        this.action = action;
    }

    String getDate() {
        return date;
    }

    void setDate(String date) {
        this.date = date;
    }

    String getTime() {
        return time;
    }

    void setTime(String time) {
        this.time = time;
    }

    int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    int getLocalUser() {
        return localUser;
    }

    void setLocalUser(int localUser) {
        this.localUser = localUser;
    }

    String getRemoteUser() {
        return remoteUser;
    }

    void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }
}
