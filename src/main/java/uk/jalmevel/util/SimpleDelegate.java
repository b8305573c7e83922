package uk.jalmevel.util;

/**
 * Simple delegate class to wrap an anonymous function.
 */
public abstract class SimpleDelegate
{
    /**
     * Takes no arguments and returns nothing; state comes from the implementing class.
     */
    public abstract void function();
}
