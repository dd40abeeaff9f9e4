/*
 * Thread factory that gives every thread it creates the name caltarix-stop, so these threads can
 * be told apart in thread dumps.
 */
package app.diagnostics;

import com.caltarix.app.vpn.CaltaRixService;

import java.util.concurrent.ThreadFactory;

public final class StopThreadFactory
    implements ThreadFactory
{
    @Override
    public final Thread newThread(Runnable runnable)
    {
        String tag = CaltaRixService.TAG;
        return new Thread(runnable, "caltarix-stop");
    }
}
