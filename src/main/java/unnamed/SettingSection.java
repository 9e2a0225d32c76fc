/*
 * Annotation kept at runtime on types or fields that gives a section name through name or value,
 * each empty by default.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.FIELD}) @Retention(RetentionPolicy.RUNTIME)
@interface SettingSection {

	String name() default "";
	String value() default "";

}
