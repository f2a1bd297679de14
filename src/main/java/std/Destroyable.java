package std;

public interface Destroyable {
    void destroy();
}
