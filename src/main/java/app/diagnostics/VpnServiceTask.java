/*
 * Runnable that runs one of several service steps against the given CaltaRixService, chosen by the
 * action number fixed at construction.
 */
package app.diagnostics;

import android.app.Service;

import com.caltarix.app.vpn.CaltaRixService;

public final class VpnServiceTask
    implements Runnable
{
    public final int action;
    public final CaltaRixService service;

    public VpnServiceTask(CaltaRixService caltaRixService, int action)
    {
        this.action = action;
        this.service = caltaRixService;
    }

    @Override
    public final void run()
    {
        switch(this.action) {
        case 0: {
            CaltaRixService caltaRixService = this.service;

            // Если «Отключить» пришло в окне разбора — серия реконнектов отменяется.
            boolean disconnectRequested;
            // Reads userStopped under the controller lock. If it is set, the reconnect is
            // abandoned and the service is told it disconnected. Otherwise the controller restarts
            // only while the service is still active.
            synchronized (caltaRixService.controller.lock) {
                disconnectRequested = caltaRixService.controller.userStopped;
            }
            if (disconnectRequested) {
                LogStore.logWarning("CaltaRixService", "«Отключить» пришло в окне разбора — серия реконнектов отменена");
                caltaRixService.onDisconnected();
            } else if (caltaRixService.active) {
                caltaRixService.controller.start();
            }
            return;
        }
        // Actions 1, 2 and 3 all tear the service down. A failing stopForeground is swallowed so
        // that stopSelf still runs.
        case 2: 
        case 1: 
        case 3: {
            Service vpnService = this.service;
            try {
                vpnService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } catch(Throwable e) {
                kotlin.ResultKt.createFailure(e);
            }
            vpnService.stopSelf();
            return;
        }
        }
        // Any other action logs an environment summary at INFO level, and a failure while
        // collecting it is dropped.
        CaltaRixService vpnService = this.service;
        try {
            String dump = EnvironmentCollector.collect(vpnService).summary();
            LogStore.logDebug("CaltaRixService", dump);
        } catch(Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }
    }
}
