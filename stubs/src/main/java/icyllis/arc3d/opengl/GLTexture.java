// Stand-in for Arc3D's GLTexture: a GL texture's handle and destroyed state; no GL calls are made.
package icyllis.arc3d.opengl;

public class GLTexture {
    private int handle;
    private boolean destroyed;

    public int getHandle() {
        return handle;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
