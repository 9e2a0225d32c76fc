/*
 * Annotation kept at runtime on types or fields that carries comment lines; it defaults to one
 * empty line.
 */
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.FIELD}) @Retention(RetentionPolicy.RUNTIME)
@interface SettingComment {

	String[] text() default {""};

}
