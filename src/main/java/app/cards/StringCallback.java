/*
 * Callback that receives one String value through accept.
 */
package app.cards;

public interface StringCallback {
	void accept(String val);
}
