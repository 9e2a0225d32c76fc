/*
 * Id subtype for members, built directly from an integer value.
 */
package unnamed;

class MemberId extends Id {

    MemberId(int value) {
        super(value);
    }

}
