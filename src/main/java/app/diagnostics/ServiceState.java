/*
 * Four service lifecycle states: stopped, starting, running, stopping.
 */
package app.diagnostics;

public enum ServiceState {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING
}
