/*
 * Callback that receives a raw, untyped List through accept.
 */
package app.cards;

import java.util.List;

public interface ListCallback {
	void accept(List l);
}
