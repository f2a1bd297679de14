package std;

/**
 * The one value of a result that carries nothing.
 */
public enum None {
    NIL
}
