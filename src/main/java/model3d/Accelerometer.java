package model3d;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * This class embodies a simple interface for reading the current orientation of the
 * phone.
 */
public final class Accelerometer implements DataListener {

    /**
     * Static, so every instance shares one connection and one set of readings.
     */
    private static SensorConnection conn = null;
    /**
     * These stay 0 until the first callback arrives.
     */
    private static int sensorX = 0, sensorY = 0, sensorZ = 0;

    public void start() {
        // Close connections before opening new ones
        stop();

        // With no acceleration sensor, or when opening fails, no connection is made and the
        // readings keep their last values.
        try {
            SensorInfo[] info = SensorManager.findSensors( "acceleration", SensorInfo.CONTEXT_TYPE_USER );

            if ( info.length > 0 ) {
                String acceleration_url = info[ 0 ].getUrl();
                conn = ( SensorConnection ) Connector.open( acceleration_url );

                // A buffer size of 1 hands each sample to dataReceived as it arrives.
                conn.setDataListener( this, 1 );
            }
        }
        catch ( IOException ioe ) {
        }
    }

    /**
     * xyz needs at least three entries. The fields are read without locking, so the three values
     * may come from different callbacks.
     */
    public static void getReadings( final int[] xyz ) {
        xyz[ 0 ] = sensorX;
        xyz[ 1 ] = sensorY;
        xyz[ 2 ] = sensorZ;
    }

    public static void stop() {
        if ( conn != null ) {
            try {
                conn.removeDataListener();
            }
            catch ( Exception ee ) {
            }

            try {
                conn.close();
                // Cleared only after a successful close, so a failed close leaves conn for the
                // next stop to retry.
                conn = null;
            }
            catch ( IOException ioe ) {
            }
        }
    }

    /**
     * Callback to handle data as it is dynamically received from the
     * sensor. Parameters are:
     * @param sensor_connection Connection that received this data
     * @param data Array of data entries for all channels.
     * @param is_data_lost True if any preceeding data was lost
     */
    public void dataReceived( SensorConnection sensor_connection, Data[] data, boolean is_data_lost ) {
        // Expects channels in x, y, z order and takes only the first value of each.
        sensorX = data[ 0 ].getIntValues()[ 0 ];
        sensorY = data[ 1 ].getIntValues()[ 0 ];
        sensorZ = data[ 2 ].getIntValues()[ 0 ];
    }
}
