/*
 * A callback with no arguments and no result, run through call.
 */
package app.cards;

public interface Callback {
	void call();
}
