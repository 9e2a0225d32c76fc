/*
 * Base for handlers receiving a named option together with its value.
 */
package unnamed;

public abstract class OptionSpecial {

    public abstract void parse(String name, Object value);

}
