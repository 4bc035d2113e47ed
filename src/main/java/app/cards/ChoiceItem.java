package app.cards;

/**
 * A ListItem with an optional coloured subtitle, a details line, a value shown on the right and
 * an enabled flag. A disabled row is greyed out and cannot be picked.
 */
public class ChoiceItem extends ListItem {
	public String subtitle;
	public int subtitleColor = -1;
	public String details;
	public Integer value;
	public boolean enabled = true;

	public ChoiceItem(String image, String text) {
		super(image, text);
	}

	public ChoiceItem(int imageRes, String text) {
		super(null, text);
		this.imageRes = imageRes;
	}

	/** A color of -1 keeps the default text colour. */
	public ChoiceItem setSubtitle(String subtitle, int color) {
		this.subtitle = subtitle;
		this.subtitleColor = color;
		return this;
	}

	/** Shows "Lv. N", a star for a true flag and the name of a held item. */
	public ChoiceItem setDetails(int level, Object... extras) {
		StringBuilder text = new StringBuilder("Lv. ").append(level);
		for (Object extra : extras) {
			if (Boolean.TRUE.equals(extra)) {
				text.append(" \u2605");
			} else if (extra instanceof String && !((String) extra).isEmpty()) {
				text.append(" \u00b7 ").append(extra);
			}
		}
		this.details = text.toString();
		return this;
	}

	public ChoiceItem setValue(int value) {
		this.value = value;
		return this;
	}

	public ChoiceItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
}
