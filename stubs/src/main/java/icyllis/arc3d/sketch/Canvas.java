// Stand-in for Arc3D's sketch Canvas: the device canvas ModernUI's ArcCanvas draws through; no GPU
// device here, so nothing is drawn.
package icyllis.arc3d.sketch;

public class Canvas {
}
