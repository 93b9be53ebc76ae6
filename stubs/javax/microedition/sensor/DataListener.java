// Stand-in for the Mobile Sensor API, JSR-256 (a phone's sensors), written from this project's
// calls.
package javax.microedition.sensor;

public interface DataListener {
    void dataReceived(SensorConnection connection, Data[] data, boolean isDataLost);
}
