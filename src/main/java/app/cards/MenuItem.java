/*
 * One menu entry: a title, a description, an index, an optional extra string and a callback that
 * execute runs. The view field lets a caller keep the TextView that shows the entry. The setters
 * change only the stored text and do not update that view.
 */
package app.cards;

import android.widget.TextView;

public class MenuItem
{
    public MenuItem(String title, String description, int index, Callback callback)
    {
        this(title, description, index, null, callback);
    }

    public MenuItem(String title, String description, int index, String extra, Callback callback)
    {
        this.title = title;
        this.description = description;
        this.index = index;
        this.extra = extra;
        action = callback;
    }

    public void execute()
    {
        // An item built with a null callback does nothing when executed.
        if (action != null)
            action.call();
    }

    public static interface Callback
    {
        public void call();
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public TextView view = null;

    String title;
    String description;
    int index;
    String extra;
    Callback action;
}
