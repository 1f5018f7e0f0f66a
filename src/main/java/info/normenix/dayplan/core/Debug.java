/*
 * Compile-time switch; when true, LogTo's flag-gated overloads always write.
 */
package info.normenix.dayplan.core;

public final class Debug {
    public static final boolean ON = false;
}
