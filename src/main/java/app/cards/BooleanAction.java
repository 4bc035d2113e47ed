/*
 * Parameterless callback whose call returns a boolean result.
 */
package app.cards;

public interface BooleanAction
{
	public boolean call();
}
