/*
 * Robolectric tests that point the application info's sourceDir and splitSourceDirs at small zip
 * files made in a temporary folder. They then check path listing, ABI listing and library search
 * against those files. A ReLinker logger gathers messages into a list, so the search's log output
 * can be indexed and counted. The last test also reads Android log records through ShadowLog and
 * builds a ListPreference without running its constructor.
 */
package io.sentry.hints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.RectF;
import android.util.Base64;
import androidx.preference.ListPreference;
import com.getkeepsafe.relinker.ReLinker;
import com.getkeepsafe.relinker.ReLinkerInstance;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.diagnostics.StringListIterator;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApkLookupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<String> logged = new ArrayList<>();
    /**
     * ReLinker.log sends each message to logged as one string, which later assertions index by
     * position and count.
     */
    final ReLinkerInstance relinker = ReLinker.log(logged::add);

    /**
     * Writes a zip whose entries have the given names in order, each holding the single byte 1,
     * and returns its path. Try-with-resources closes the stream, which writes the zip's central
     * directory before any lookup reads the file.
     */
    String apk(String... entries) throws IOException {
        File f = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) { z.putNextEntry(new ZipEntry(e)); z.write(1); }
        }
        return f.getPath();
    }

    @Test
    public void findsLibraryInSplitApk() throws IOException {
        ApplicationInfo info = ctx.getApplicationInfo();
        // The base APK has arm64-v8a and x86_64 copies of libbox.so. Its x86 entry has another
        // name, so only the split supplies lib/x86/libbox.so.
        info.sourceDir = apk("lib/arm64-v8a/libbox.so", "lib/x86_64/libbox.so", "lib/x86/other.so");
        String split = apk("lib/x86/libbox.so");
        // The second split path does not exist, and the lookups below are still expected to
        // succeed.
        info.splitSourceDirs = new String[]{split, tmp.getRoot() + "/missing.apk"};
        assertEquals(info.sourceDir, i_2.k(ctx)[0]);
        // Set.of throws on duplicate elements, so this also fails if any ABI is reported twice.
        assertEquals(Set.of("arm64-v8a", "x86_64", "x86"), Set.of(i_2.i(ctx, "libbox.so")));
        // mips is asked first and has no entry anywhere, so the expected match is the split's x86
        // entry.
        StringListIterator found = i_2.f(ctx, new String[]{"mips", "x86"}, "libbox.so", relinker);
        assertEquals(split, found.zipFile.getName());
        assertEquals("lib/x86/libbox.so", found.entry.getName());
        // The first log line names mips and the base APK, which shows the requested ABIs are tried
        // in the order given.
        assertEquals("Looking for lib/mips/libbox.so in APK " + info.sourceDir + "...", logged.get(0));
    }

    @Test
    public void noSplitsMissingApkAndAbsentAbi() throws IOException {
        ApplicationInfo info = ctx.getApplicationInfo();
        info.sourceDir = tmp.getRoot() + "/missing.apk";
        info.splitSourceDirs = new String[0];
        assertArrayEquals(new String[]{info.sourceDir}, i_2.k(ctx));
        // A base path that does not exist is expected to give an empty array rather than an
        // exception.
        assertEquals(0, i_2.i(ctx, "libbox.so").length);
        info.sourceDir = apk("lib/x86/libbox.so");
        assertNull(i_2.f(ctx, new String[]{"mips"}, "libbox.so", relinker));
        assertEquals(5, logged.size());
    }

    @Test
    public void smallCallbacks() throws Exception {
        i_2 helper = new i_2(0);
        helper.onDiagnosticReceived(5, null);
        helper.onResultReceived(2, null);
        IOException failure = new IOException("io");
        helper.onResultReceived(7, failure);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", logs.get(0).msg);
        assertEquals("RESULT_ALREADY_INSTALLED", logs.get(1).msg);
        assertEquals(android.util.Log.ERROR, logs.get(2).type);
        assertEquals(failure, logs.get(2).throwable);

        List<Object> replies = new ArrayList<>();
        // List equality checks that exactly one reply arrives, and that it is a success with null,
        // for an arbitrary method name.
        new i_2(8).onMethodCall(new MethodCall("any", null), new MethodChannel.Result() {
            public void success(Object o) { replies.add("success " + o); }
            public void error(String c, String m, Object d) { replies.add("error"); }
            public void notImplemented() { replies.add("notImplemented"); }
        });
        assertEquals(List.of("success null"), replies);

        String encoded = helper.e(new ArrayList<>(List.of("a", "b")));
        // Base64 flag 0 is DEFAULT; the decoded bytes must deserialize with ObjectInputStream into
        // a list equal to the input.
        assertEquals(List.of("a", "b"), new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, 0))).readObject());
        RectF bounds = new RectF();
        i_2.h(1, 2, 3, 4).computeBounds(bounds, true);
        assertEquals(new RectF(1, 2, 3, 4), bounds);
        // A closer that throws IOException must not make this call throw.
        i_2.d(() -> { throw new IOException("close"); });

        // ListPreference's constructors need the preference AAR's R classes, which the build does not make.
        Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates the object without running any constructor, so every field
        // keeps its default; mContext is then the only field the test fills in.
        ListPreference pref = (ListPreference) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(ListPreference.class);
        Field context = androidx.preference.Preference.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(pref, ctx);
        assertEquals("Not set", helper.provideSummary(pref));
    }
}
