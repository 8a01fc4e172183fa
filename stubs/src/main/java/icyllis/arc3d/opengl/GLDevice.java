// Stand-in for Arc3D's GLDevice; no GL context exists here.
package icyllis.arc3d.opengl;

public class GLDevice {
}
