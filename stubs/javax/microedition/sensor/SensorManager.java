// Stand-in for the Mobile Sensor API, JSR-256 (a phone's sensors), written from this project's
// calls. It offers one acceleration sensor, whose readings come from a file (see
// org.microemu.cldc.sensor.Connection).
package javax.microedition.sensor;

public class SensorManager {
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if ("acceleration".equals(quantity)
                && (contextType == null || SensorInfo.CONTEXT_TYPE_USER.equals(contextType))) {
            return new SensorInfo[] { new SensorInfo() };
        }
        return new SensorInfo[0];
    }
}
