/*
 * Abstract subclass of PlaybackBase that declares no members of its own.
 */
package unnamed;

public abstract class AbstractPlaybackBase extends PlaybackBase {
}
