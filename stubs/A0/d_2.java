/*
 * Stand-in for kotlin.Unit under the renamed class the app's files return: the one value that
 * means "no result".
 */
package A0;

public final class d_2 {
    public static final d_2 a = new d_2();

    private d_2() {
    }
}
