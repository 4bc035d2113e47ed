package app.cards;

public interface Action {
	void call();
}
