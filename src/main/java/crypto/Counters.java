/*
 * Holds a global lock object and a mutable static int counter.
 */
package crypto;

public class Counters {
    public static final Object lock = new Object();
    public static int count;
}
