package app.cards;

/**
 * One row of a CheckListAdapter: an image (a pack image name, or a drawable id) and a label.
 */
public class ListItem {
	public String image;
	public int imageRes;
	public String text;

	public ListItem(String image, String text) {
		this.image = image;
		this.text = text;
	}
}
