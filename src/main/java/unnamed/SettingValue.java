/*
 * Annotation kept at runtime that describes a setting: its name, default value text, type, a
 * deprecation flag with old names, and a migrate class. Since annotation members cannot default to
 * null, DEFAULT marks that type or migrate was not given.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.FIELD}) @Retention(RetentionPolicy.RUNTIME)
@interface SettingValue {

	String name() default "";
	String defaultValue() default "";
	Class type() default DEFAULT.class;
	boolean deprecated() default false; 
	String[] deprecatedNames() default {""};
	Class migrate() default DEFAULT.class;

	static final class DEFAULT {
	}

}
