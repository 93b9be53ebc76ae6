// Stand-in for the Mobile Sensor API, JSR-256 (a phone's sensors), written from this project's
// calls.
package javax.microedition.sensor;

public class SensorInfo {
    public static final String CONTEXT_TYPE_USER = "user";

    SensorInfo() {
    }

    public String getUrl() {
        return "sensor:acceleration;contextType=user;model=stub";
    }
}
