// Stand-in for ModernUI's DataSet: a fragment's saved state.
package icyllis.modernui.util;

public class DataSet {
}
