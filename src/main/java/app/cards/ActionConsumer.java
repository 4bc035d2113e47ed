/*
 * Declares a single-method callback that is handed an Action to consume.
 */
package app.cards;

public interface ActionConsumer {
	void accept(Action action);
}
