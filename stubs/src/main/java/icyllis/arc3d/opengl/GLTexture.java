// Stand-in for Arc3D's GLTexture: its handle and destroyed state; no GL calls.
package icyllis.arc3d.opengl;

public class GLTexture {
    private int handle;
    private boolean destroyed;

    /**
     * Both fields are never set here, so this is always 0 and isDestroyed is always false.
     */
    public int getHandle() {
        return handle;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
