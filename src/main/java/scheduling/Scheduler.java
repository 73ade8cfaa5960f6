/*
 * The type of RequestRunner's task context.
 */
package scheduling;

public interface Scheduler {
}
