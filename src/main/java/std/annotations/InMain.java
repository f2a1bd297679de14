package std.annotations;

import java.lang.annotation.Documented;

/**
 * The annotated method must be called on the main thread.
 */
@Documented
public @interface InMain {
}
