package app.diagnostics;

/** Stages of one probed HTTP call, in the order okhttp goes through them. */
public enum ProbeStage {
    DNS, TCP, TLS, HTTP
}
