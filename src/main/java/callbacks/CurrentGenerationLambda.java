package callbacks;

import com.caltarix.app.vpn.CaltaRixService;

import kotlin.jvm.functions.Function0;

/**
 * Supplies the current generation for VpnCommandHandler's checks: the controller's current
 * attempt id, as a Long.
 */
public final class CurrentGenerationLambda implements Function0<Object> {
    public final CaltaRixService service;

    public CurrentGenerationLambda(int kind, CaltaRixService service) {
        this.service = service;
    }

    @Override
    public Object invoke() {
        return Long.valueOf(this.service.getAppUid());
    }
}
