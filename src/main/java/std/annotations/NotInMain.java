package std.annotations;

import java.lang.annotation.Documented;

/**
 * The annotated method must not be called on the main thread.
 */
@Documented
public @interface NotInMain {
}
