// Stand-in for Arc3D's sketch Canvas; no GPU here, so nothing is drawn.
package icyllis.arc3d.sketch;

public class Canvas {
}
