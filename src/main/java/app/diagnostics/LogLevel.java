package app.diagnostics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Log level of a sing-box entry (see NetworkDiagnostics.levelFromCode). The order matters:
 * SingBoxCommandHandler.writeLogs switches on the ordinal, and snapshot/schema keys follow it.
 */
public enum LogLevel {
    FATAL, ERROR, WARN, INFO, DEBUG;

    public static final EnumEntries<LogLevel> ENTRIES = EnumEntriesKt.enumEntries(values());
}
