/*
 * Runtime-retained annotation holding the view id that Injector binds a field or method to.
 */
package messagecenter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
    int id();
}
