// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer), written from this
// project's calls. Every action has the same fixed frame count, 32 << 16 (frames are fixed point,
// frame << 16), since the placeholder files hold no animation.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {
    private static final int FRAMES = 32 << 16;

    public ActionTable(String name) throws IOException {
        Figure.load(name);
    }

    public int getNumFrames(int action) {
        return FRAMES;
    }
}
