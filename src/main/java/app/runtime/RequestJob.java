/*
 * The type of a request job; RequestRunner is one.
 */
package app.runtime;

public interface RequestJob {
}
