package app.diagnostics;

import java.util.Locale;

/** Маскирует секреты, ссылки и идентификаторы в строках. */
public abstract class Sanitizer {
    /**
     * Patterns are compiled once at class load and shared by every call to redact.
     */
    public static final text.TextPattern UUID =
            new text.TextPattern("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    public static final text.TextPattern URL = new text.TextPattern("\\b(?:vless|vmess|trojan|ss)://\\S+");
    // Пары ключ=значение или ключ: значение с ключами, идентификаторами и паролями.
    public static final text.TextPattern SECRET_KV = new text.TextPattern(
            "(?i)\\b(pbk|sid|public_key|private_key|short_id|password|secret)\"?\\s*[=:]\\s*\"?([^\\s\",}]+)");
    // Токены авторизации, в том числе со схемой bearer/basic/digest перед значением.
    public static final text.TextPattern TOKEN_KV = new text.TextPattern(
            "(?i)\\b(authorization|access_token|refresh_token|id_token|token|api[_-]?key)\"?\\s*[=:]\\s*\"?(?:(bearer|basic|digest)\\s+)?([^\\s\",}]+)");
    // Схема `bearer` с токеном не короче 6 символов, даже без пары ключ=значение.
    public static final text.TextPattern BEARER = new text.TextPattern("(?i)\\bbearer\\s+([A-Za-z0-9._~+/=-]{6,})");
    // JWT без префикса схемы.
    public static final text.TextPattern JWT = new text.TextPattern("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
    // Заголовки Cookie/Set-Cookie: значение занимает весь остаток строки.
    public static final text.TextPattern COOKIE = new text.TextPattern("(?i)\\b(set-)?cookie\"?\\s*[=:].*");

    /**
     * Возвращает {@code message} c замаскированными чувствительными фрагментами.
     * Проверки подстрок пропускают выражения, которые заведомо не совпадут.
     */
    public static String redact(String message) {
        // A null message throws NullPointerException at the first check.
        String out = message;
        // Links are handled before UUIDs, so a UUID inside a link is hidden under the link marker
        // rather than half-masked.
        if (out.contains("://")) out = URL.replace(out, "<ссылка-скрыта>");
        out = UUID.replace(out, "<uuid-скрыт>");
        // Every key-value pattern needs '=' or ':', so a message with neither cannot match them.
        // For example, "sid: 1a2b" becomes "sid=<секрет-скрыт>", and the key keeps its case.
        if (out.indexOf('=') >= 0 || out.indexOf(':') >= 0) {
            out = SECRET_KV.replace(out, m -> m.group(1) + "=<секрет-скрыт>");
            out = TOKEN_KV.replace(out, m -> m.group(1) + (m.group(2) != null ? " " : "=") + "<токен-скрыт>");
            // The lower-cased check on "ookie" covers Cookie and Set-Cookie in any letter case.
            if (out.toLowerCase(Locale.ROOT).contains("ookie")) {
                out = COOKIE.replace(out, m -> m.group(1) == null
                        ? "Cookie: <редирект-куки-скрыт>"
                        : "Set-Cookie: <cookie-скрыта>");
            }
        }
        // This runs after TOKEN_KV, which already consumes "Authorization: Bearer ..." together
        // with its key.
        if (out.toLowerCase(Locale.ROOT).contains("earer")) {
            out = BEARER.replace(out, "Bearer <токен-скрыт>");
        }
        if (out.contains("eyJ")) out = JWT.replace(out, "<jwt-скрыт>");
        return out;
    }
}
