/*
 * Exercises LogStore through the host's log and exportLogs calls, and Sanitizer.redact directly.
 * The tests cover the level letter and tag in each written line, ANSI stripping, and rotation past
 * 512 KB. They also check the export layout: a redacted header, then the separator, then the
 * rotated log before the current one, or a notice when no log exists.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltarix.app.Host;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    /**
     * Line that the export places between the header and the log text.
     */
    static final String SEPARATOR = "\n───────── журнал ─────────\n";
    /**
     * Each test gets a fresh Host whose line consumer discards output.
     */
    final Host host = new Host(line -> { });

    List<String> log(String name) throws Exception {
        // Reads a log file by name from LogStore.logDir, one list entry per line.
        return Files.readAllLines(new File(LogStore.logDir, name).toPath());
    }

    String export(String header) throws Exception {
        // exportLogs replies with the path of the file it wrote, and the helper reads that file
        // back whole.
        return Files.readString(new File((String) host.call("exportLogs", Map.of("header", header)).value).toPath());
    }

    @Test
    public void logWritesLevelsWithoutAnsi() throws Exception {
        host.call("log", Map.of("tag", "T", "message", "a \u001b[31mred\u001b[0m b", "level", "e"));
        host.call("log", Map.of("tag", "T", "message", "careful", "level", "w"));
        // With no tag the line is written under CaltaRixDart, and level "v" comes out as I.
        host.call("log", Map.of("message", "plain", "level", "v"));
        List<String> lines = log("caltarix.log");
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(" E/T: a red b"));
        assertTrue(lines.get(1).endsWith(" W/T: careful"));
        assertTrue(lines.get(2).endsWith(" I/CaltaRixDart: plain"));
    }

    @Test
    public void exportOfEmptyLogSaysSo() throws Exception {
        // The header itself is redacted, so password=x is masked. With no log yet, the empty-log
        // notice follows the separator.
        assertEquals("dev password=<секрет-скрыт>\n" + SEPARATOR
                + "(журнал пуст — VPN ещё ни разу не запускался на этой установке приложения)\n",
                export("dev password=x"));
    }

    @Test
    public void rotatesAt512KbAndExportsRotatedFirst() throws Exception {
        // A single message of over 512 KiB pushes the file past the limit. The next write rotates
        // it, so the big line sits alone in caltarix.log.1 and the two later lines go to
        // caltarix.log.
        host.call("log", Map.of("tag", "T", "message", "big" + "x".repeat(512 * 1024)));
        host.call("log", Map.of("tag", "T", "message", "second"));
        host.call("log", Map.of("tag", "T", "message", "third"));
        List<String> old = log("caltarix.log.1");
        assertEquals(1, old.size());
        assertTrue(old.get(0).contains(" I/T: bigxxx"));
        List<String> current = log("caltarix.log");
        assertEquals(2, current.size());
        assertTrue(current.get(0).endsWith(" I/T: second"));
        String text = export("h\n");
        // The header "h\n" is kept exactly as given, followed by the separator.
        assertTrue(text.startsWith("h\n" + SEPARATOR));
        assertTrue(text.indexOf("bigxxx") < text.indexOf("I/T: second"));
        assertTrue(text.endsWith("I/T: third\n"));
        assertFalse(text.contains("журнал пуст"));
    }

    @Test
    public void sanitizerHidesSecrets() {
        // The whole vless link is masked as one unit, UUID and query included.
        assertEquals("go <ссылка-скрыта> now", Sanitizer.redact("go vless://123e4567-e89b-12d3-a456-426614174000@h:443?pbk=k now"));
        assertEquals("id <uuid-скрыт>", Sanitizer.redact("id 123e4567-e89b-12d3-a456-426614174000"));
        // "sid: 1a2b" is rewritten to sid= plus the mask. The quoted PBK value loses its quotes,
        // but the trailing brace stays.
        assertEquals("sid=<секрет-скрыт>, PBK=<секрет-скрыт>\"}", Sanitizer.redact("sid: 1a2b, PBK=\"abc\"}"));
        assertEquals("Authorization <токен-скрыт>", Sanitizer.redact("Authorization: Bearer abc.def"));
        assertEquals("token=<токен-скрыт>", Sanitizer.redact("token=abc"));
        // A lowercase bearer token of 8 chars (abcdef12) is masked and the word becomes Bearer. A
        // 3-char token (abc) is left untouched.
        assertEquals("x Bearer <токен-скрыт>", Sanitizer.redact("x bearer abcdef12"));
        assertEquals("x bearer abc", Sanitizer.redact("x bearer abc"));
        // A three-part dot-separated token is masked as a JWT.
        assertEquals("t <jwt-скрыт>", Sanitizer.redact("t eyJhbGciOiJI.eyJzdWIi.sig"));
        // A cookie header is renamed to "Cookie:" and its whole value is replaced. Set-Cookie gets
        // a different mask.
        assertEquals("Cookie: <редирект-куки-скрыт>", Sanitizer.redact("cookie: a=b; c=d"));
        assertEquals("h Set-Cookie: <cookie-скрыта>", Sanitizer.redact("h Set-Cookie: a=b"));
    }
}
