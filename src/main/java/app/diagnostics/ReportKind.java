/*
 * Lists four report kinds, log, status, connections and groups, as plain constants.
 */
package app.diagnostics;

public enum ReportKind {
    LOG,
    STATUS,
    CONNECTIONS,
    GROUPS
}
