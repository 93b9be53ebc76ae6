// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer), written from this
// project's calls. Loading only checks that the resource is there; nothing is drawn.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
    public Figure(String name) throws IOException {
        load(name);
    }

    public void setPosture(ActionTable act, int action, int frame) {
    }

    public void setTexture(Texture t) {
    }

    /**
     * Reads the named resource through; an absent resource fails with IOException.
     */
    static void load(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            while (in.read() >= 0) {
            }
        } finally {
            in.close();
        }
    }
}
