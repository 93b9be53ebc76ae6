// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer), written from this
// project's calls. Angles are 4096 units a turn; results are scaled by 4096.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static int sin(int angle) {
        return (int) Math.round(Math.sin((angle & 4095) * Math.PI / 2048) * 4096);
    }

    public static int cos(int angle) {
        return sin(angle + 1024);
    }
}
