/*
 * Abstract base whose int constructor discards its argument and delegates to the no-argument one.
 */
package app.enummap;

public abstract class BaseComponent
{
    public BaseComponent(int i) {
        this();
    }

    public BaseComponent() {
    }
}
