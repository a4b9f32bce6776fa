/*
 * Predicate over a rectangle plus a data string and flag bits.
 */
package unnamed;

public interface RegionCheck {

    boolean test(int x, int y, int w, int h, String data, int flags);
}
