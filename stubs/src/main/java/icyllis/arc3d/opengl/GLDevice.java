// Stand-in for Arc3D's GLDevice (ModernUI's OpenGL device); no GL context exists here.
package icyllis.arc3d.opengl;

public class GLDevice {
}
