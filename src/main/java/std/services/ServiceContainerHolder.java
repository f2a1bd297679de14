package std.services;

public interface ServiceContainerHolder {
    ServiceContainer getServiceContainer();
}
