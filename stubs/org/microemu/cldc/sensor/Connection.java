// Stand-in for the Mobile Sensor API, JSR-256 (a phone's sensors): MicroEmulator's
// Connector.open("sensor:...") creates this class. While a listener is set, every 100 ms it reads
// three ints "x y z" from the file named by the system property sensor.file (default sensor.txt
// in the working directory) and hands them to the listener as the x, y and z channels. When the
// file is absent or unreadable nothing is delivered.
package org.microemu.cldc.sensor;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection, Runnable {
    private volatile DataListener listener;
    private volatile boolean closed;
    private Thread thread;

    public javax.microedition.io.Connection open(String name) throws IOException {
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
    }

    public void removeDataListener() {
        listener = null;
    }

    public void close() throws IOException {
        closed = true;
        listener = null;
        thread.interrupt();
    }

    public void run() {
        while (!closed) {
            DataListener l = listener;
            if (l != null) {
                int[] xyz = read();
                if (xyz != null) {
                    l.dataReceived(this, new Data[] {
                        new Reading(xyz[0]), new Reading(xyz[1]), new Reading(xyz[2]) }, false);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns x, y, z from the file, or null when it is absent or does not hold three ints.
     */
    private static int[] read() {
        try {
            Reader in = new FileReader(System.getProperty("sensor.file", "sensor.txt"));
            StringBuffer text = new StringBuffer();
            try {
                int c;
                while ((c = in.read()) >= 0) {
                    text.append((char) c);
                }
            } finally {
                in.close();
            }
            StringTokenizer tokens = new StringTokenizer(text.toString());
            int[] xyz = new int[3];
            for (int i = 0; i < 3; i++) {
                xyz[i] = Integer.parseInt(tokens.nextToken());
            }
            return xyz;
        } catch (Exception e) {
            return null;
        }
    }

    private static class Reading implements Data {
        private final int[] values;

        Reading(int value) {
            values = new int[] { value };
        }

        public int[] getIntValues() {
            return values;
        }
    }
}
