// Stand-in for the Mobile Sensor API, JSR-256 (a phone's sensors), written from this project's
// calls.
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
    void setDataListener(DataListener listener, int bufferSize);

    void removeDataListener();
}
