/*
 * Holds one value and calls its Action, if there is one, every time setValue runs, even when the
 * new value equals the old one.
 */
package app.cards;

public class ValueHolder
{
    public ValueHolder()
    {
        this(null);
    }

    public ValueHolder(Action callback)
    {
        listener = callback;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;

        if (listener != null)
            listener.call();
    }

    private Action listener;
    private Object value;
}
