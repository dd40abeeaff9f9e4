package app.diagnostics;

import callbacks.CurrentGenerationLambda;
import com.caltarix.app.vpn.CaltaRixService;

import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import logging.OrphanedLogLambda;

/**
 * Реализация CommandServerHandler — получает коллбэки от sing-box core.
 *
 * Каждый обработчик привязан к поколению сборки ядра. Привилегированные
 * коллбэки проходят checkGeneration() у проверяющего экземпляра: действие
 * выполняется только если поколение ещё актуально, иначе это коллбэк от
 * брошенной попытки подключения и он игнорируется.
 */
public final class VpnCommandHandler implements VpnPlatformInterface, CommandServerHandler {

    /**
     * The build generation this handler belongs to; it is compared with the current generation
     * before any privileged action.
     */
    public final long generation;

    /** У проверяющего экземпляра — источник актуального поколения, у обработчика — проверяющий экземпляр. */
    public final Object guardOrSupplier;

    /** У проверяющего экземпляра — приёмник сообщений об осиротевших коллбэках, у обработчика — сервис. */
    public final Object serviceOrLogger;

    /**
     * Builds the checking instance: its fields hold the lambdas rather than the service, so
     * getService must never be called on it.
     */
    public VpnCommandHandler(long generation, CurrentGenerationLambda currentGeneration, OrphanedLogLambda onOrphaned) {
        this.generation = generation;
        this.guardOrSupplier = currentGeneration;
        this.serviceOrLogger = onOrphaned;
    }

    /**
     * true -> поколение актуально, выполняем; false -> коллбэк осиротевшей
     * сборки, tun/процесс не трогаем. `source` — только для лога.
     */
    public boolean checkGeneration(String source) {
        // The current generation is read on every call, so a build that is replaced later starts
        // failing its checks from then on.
        long current = ((Number) ((CurrentGenerationLambda) this.guardOrSupplier).invoke()).longValue();
        long generation = this.generation;
        if (generation == current) {
            return true;
        }
        ((OrphanedLogLambda) this.serviceOrLogger).invoke(source + " от брошенной попытки " + generation
                + " (актуальна " + current + ") — игнорируем");
        return false;
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // On a stale build this returns silently, leaving the monitor of the current build
        // running.
        if (!((VpnCommandHandler) this.guardOrSupplier).checkGeneration("closeDefaultInterfaceMonitor")) {
            return;
        }
        DefaultNetworkMonitor.INSTANCE.stop(this.generation);
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        // Системный HTTP-прокси не используется — возвращаем пустой статус.
        return new SystemProxyStatus();
    }

    @Override
    public int openTun(TunOptions options) {
        // Throws rather than returning an invalid descriptor, so the abandoned build gets no tun
        // device.
        if (!((VpnCommandHandler) this.guardOrSupplier).checkGeneration("openTun")) {
            // Брошенная сборка не может открыть tun.
            throw new IllegalStateException("openTun от брошенной попытки " + this.generation);
        }
        return getService().openTun(options);
    }

    @Override
    public void setSystemProxyEnabled(boolean enabled) {
        // Игнорируем — нет системного прокси как такового.
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        if (!((VpnCommandHandler) this.guardOrSupplier).checkGeneration("startDefaultInterfaceMonitor")) {
            return;
        }
        DefaultNetworkMonitor.INSTANCE.start(getService(), listener, this.generation);
    }

    // ---------- VpnPlatformInterface ----------

    @Override
    public long getAppUid() {
        return this.generation;
    }

    @Override
    public void autoDetectInterfaceControl(int fd) {
        // libbox зовёт protect(fd) на upstream-сокеты, чтобы они не
        // зациклились через наш же tun-интерфейс.
        getService().protect(fd);
    }

    @Override
    public void serviceReload() {
        // Not gated by generation, unlike serviceStop.
        getService().serviceReload();
    }

    @Override
    public void serviceStop() {
        // Prevents a stale build from stopping the service that the current build is using.
        if (!((VpnCommandHandler) this.guardOrSupplier).checkGeneration("serviceStop")) {
            return;
        }
        getService().serviceStop();
    }

    @Override
    public void writeDebugMessage(String message) {
        getService().writeDebugMessage(message);
    }

    @Override
    public CaltaRixService getService() {
        return (CaltaRixService) this.serviceOrLogger;
    }

    public VpnCommandHandler(CaltaRixService service, long generation) {
        this.serviceOrLogger = service;
        this.generation = generation;
        // The checking instance shares this generation; its current-generation source comes from
        // the service.
        this.guardOrSupplier = new VpnCommandHandler(generation, new CurrentGenerationLambda(1, service), new OrphanedLogLambda(1));
    }
}
