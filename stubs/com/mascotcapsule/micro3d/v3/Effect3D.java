// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer), written from this
// project's calls.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D(Light light, int shading, boolean semiTransparent, Texture texture) {
    }
}
