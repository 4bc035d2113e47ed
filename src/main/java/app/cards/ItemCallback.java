/*
 * Callback that receives a ValueHolder through accept.
 */
package app.cards;

public interface ItemCallback {
	void accept(ValueHolder value);
}
