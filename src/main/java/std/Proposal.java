package std;

import java.lang.annotation.Documented;

/**
 * Marks an API that is a proposal and may still change.
 */
@Documented
public @interface Proposal {
}
