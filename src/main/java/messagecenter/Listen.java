/*
 * Marks the methods MessageCenter calls with a Message; consumed set to true hides the message
 * from listeners registered earlier.
 */
package messagecenter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Listen {

    boolean consumed() default false;
}
