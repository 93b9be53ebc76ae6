// Stand-in for the MascotCapsule Micro3D v3 API (a phone's 3D renderer), written from this
// project's calls. The 3x3 part is fixed point (4096 = 1.0); m03, m13, m23 are the translation
// in plain units.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        set(4096, 0, 0, 0,
            0, 4096, 0, 0,
            0, 0, 4096, 0);
    }

    public void set(int m00, int m01, int m02, int m03,
                    int m10, int m11, int m12, int m13,
                    int m20, int m21, int m22, int m23) {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    }

    /**
     * this = this × a.
     */
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    /**
     * this = a × b; a or b may be this.
     */
    public void mul(AffineTrans a, AffineTrans b) {
        set(dot(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20),
            dot(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21),
            dot(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22),
            dot(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03,
            dot(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20),
            dot(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21),
            dot(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22),
            dot(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13,
            dot(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20),
            dot(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21),
            dot(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22),
            dot(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23);
    }

    public void rotationX(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        set(4096, 0, 0, 0,
            0, c, -s, 0,
            0, s, c, 0);
    }

    public void rotationY(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        set(c, 0, s, 0,
            0, 4096, 0, 0,
            -s, 0, c, 0);
    }

    public void rotationZ(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        set(c, -s, 0, 0,
            s, c, 0, 0,
            0, 0, 4096, 0);
    }

    /**
     * dst = this × src, translation included; src and dst may be the same vector.
     */
    public void transform(Vector3D src, Vector3D dst) {
        dst.set(dot(m00, m01, m02, src.x, src.y, src.z) + m03,
                dot(m10, m11, m12, src.x, src.y, src.z) + m13,
                dot(m20, m21, m22, src.x, src.y, src.z) + m23);
    }

    private static int dot(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }
}
