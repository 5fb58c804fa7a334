/*
 * Converts an index by passing it to jb3.L and returning that result.
 */
package unnamed;

public abstract class IndexUtil {
    public static int convertIndex(IndexHolder.Info info, int index) {
        return jb3.L(index);
    }
}
