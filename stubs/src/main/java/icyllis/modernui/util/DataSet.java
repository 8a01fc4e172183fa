// Stand-in for ModernUI's DataSet.
package icyllis.modernui.util;

public class DataSet {
}
