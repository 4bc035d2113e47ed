/*
 * Callback that receives any Object value through accept.
 */
package app.cards;

public interface ObjectCallback
{
	void accept(Object value);
}
