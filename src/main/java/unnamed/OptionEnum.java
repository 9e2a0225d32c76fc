/*
 * Parser turning a name string into a constant of enum type E.
 */
package unnamed;

abstract class OptionEnum<E extends Enum> {

    abstract E parse(String name);

}
