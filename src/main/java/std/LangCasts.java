package std;

/**
 * Base of {@link Lang}.
 */
public class LangCasts {
    LangCasts() {
    }
}
