package starter;

/**
 * Holds the service (a CaltaRixService) for TunnelController.start(), which names each start
 * thread from its attempt counter.
 */
public final class ServiceHolder {
    public final Object target;

    public ServiceHolder(int kind, Object target) {
        this.target = target;
    }
}
