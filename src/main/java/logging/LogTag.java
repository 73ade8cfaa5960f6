/*
 * Names RequestRunner's logger: the logger is looked up by this class's name.
 */
package logging;

public final class LogTag {
}
