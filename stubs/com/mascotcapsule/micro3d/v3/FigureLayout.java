// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer), written from this
// project's calls. Nothing is drawn, so the layout keeps nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public FigureLayout() {
    }

    public void setCenter(int x, int y) {
    }

    public void setAffineTrans(AffineTrans t) {
    }

    public void setPerspective(int near, int far, int angle) {
    }
}
