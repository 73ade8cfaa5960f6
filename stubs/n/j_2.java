/*
 * Stand-in for AndroidX SwipeRefreshLayout.OnRefreshListener (AndroidX is not served): called
 * when a pull gesture asks for a refresh.
 */
package n;

public interface j_2 {
    void b();
}
