/*
 * Public pair linking an option name to a value of any type.
 */
package unnamed;

public class OptionEnumeration {

    public String name;
    public Object value;

    public OptionEnumeration(String name, Object value) {

        this.name = name;
        this.value = value;
    }

}
