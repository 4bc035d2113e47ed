/*
 * Declares a no-argument, no-result action that can also serve as a Callback.
 */
package app.cards;

public interface Action extends Callback {
	void call();
}
