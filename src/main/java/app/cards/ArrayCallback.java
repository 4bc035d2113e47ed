/*
 * Declares a callback that receives a whole array of FightHelper.FightStats at once.
 */
package app.cards;

public interface ArrayCallback {
	void accept(FightHelper.FightStats[] arr);
}
