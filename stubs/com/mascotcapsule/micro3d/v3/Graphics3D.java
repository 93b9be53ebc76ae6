// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer), written from this
// project's calls. Drawing draws nothing; primitives counts the renderFigure and
// drawCommandList calls since bind.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public int primitives;
    private boolean bound;

    public Graphics3D() {
    }

    public void bind(Graphics g) {
        bound = true;
        primitives = 0;
    }

    public void release(Graphics g) {
        bound = false;
    }

    public void flush() {
    }

    public void renderFigure(Figure f, int x, int y, FigureLayout layout, Effect3D effect) {
        draw();
    }

    public void drawCommandList(Texture t, int x, int y, FigureLayout layout, Effect3D effect, int[] commands) {
        draw();
    }

    private void draw() {
        if (!bound) {
            throw new IllegalStateException("not bound");
        }
        primitives++;
    }
}
