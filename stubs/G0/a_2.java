/*
 * Stand-in for Kotlin's Function1 under the renamed interface the app's files implement: a
 * callback that takes one value and returns one.
 */
package G0;

public interface a_2 {
    Object c(Object value);
}
