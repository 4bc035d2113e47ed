/*
 * Callback that receives a single int value through accept.
 */
package app.cards;

public interface IntCallback {
	void accept(int val);
}
