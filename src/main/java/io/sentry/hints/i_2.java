/*
 * Combines several callbacks with static helpers. The ProfileInstaller callbacks turn result codes
 * into log lines, the preference callback supplies a summary, and every Flutter method call is
 * answered with a null success. The native-library helpers work together: k lists the base and
 * split APK paths, f uses them to find the zip entry of a file under the first ABI that holds it,
 * and i collects every ABI folder that contains the file. Other helpers close a stream quietly,
 * build a one-segment Path, Base64-encode a serialized list, and binary-search sorted,
 * line-separated bytes for a dotted name.
 */
package io.sentry.hints;

import androidx.profileinstaller.ProfileInstaller;
import androidx.core.view.SoftwareKeyboardControllerCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Path;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.diagnostics.StringListIterator;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;


public class i_2 implements ProfileInstaller.DiagnosticsCallback, MethodCallHandler, Preference.SummaryProvider<Preference>, h_2
{

    /**
     * Kind set by each constructor: the Runnable form fixes 18 and the View form fixes 6. In this
     * class only onMethodCall reads it.
     */
    public final int f;
    public static i_2 g;

    public i_2(int kind) {
        f = kind;
    }

    /**
     * Behaves like the single-argument form; the second argument is not stored.
     */
    public i_2(int kind, Object unused) {
        f = kind;
    }

    public i_2(Runnable profileSessionState) {
        f = 18;
        new CopyOnWriteArrayList();
    }

    public i_2(View view) {
        f = 6;
        // Both branches build a SoftwareKeyboardControllerCompat for the view.
        if(Build.VERSION.SDK_INT >= 30) {
            new SoftwareKeyboardControllerCompat(view);
        } else {
            new SoftwareKeyboardControllerCompat(view);
        }
    }

    @Override
    public void onDiagnosticReceived(int code, Object data) {
        // Logs the same fixed message whatever the code and data are.
        android.util.Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        // Throws ClassCastException if the preference is not a ListPreference.
        ListPreference listPreference = (ListPreference) preference;
        if (TextUtils.isEmpty(null)) {
            return listPreference.getContext().getString(2131624096);
        } else {
            return null;
        }
    }

    /**
     * Closes quietly: null is skipped and an IOException from close is swallowed, so the call can
     * sit in cleanup code without its own try block.
     */
    public static void d(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns a Path with one straight segment; for example (0, 0, 3, 4) draws from the origin to
     * (3, 4), a segment of length 5.
     */
    public static Path h(float x, float y, float topX, float topY) {
        Path linePath = new Path();
        linePath.moveTo(x, y);
        linePath.lineTo(topX, topY);
        return linePath;
    }

    // Opens each APK (up to 5 attempts) and looks for lib/<abi>/<fileName> under the given ABIs.
    public static StringListIterator f(Context context, String[] abis, String fileName, com.getkeepsafe.relinker.ReLinkerInstance profileLogger) {
        // Base APK first, then any split APKs, in the order k gives.
        String[] apkPaths = k(context);
        for (String apkPath : apkPaths) {
            int attempt = 0;
            ZipFile zipFile = null;
            while (true) {
                int nextAttempt = attempt + 1;
                // Opening is tried at most five times for each APK; if all five fail, zipFile
                // stays null and this APK is skipped.
                if (attempt >= 5) {
                    break;
                }
                try {
                    // Mode 1 is ZipFile.OPEN_READ.
                    zipFile = new ZipFile(new File(apkPath), 1);
                    break;
                } catch (IOException ignored) {
                    attempt = nextAttempt;
                }
            }
            if (zipFile != null) {
                int pass = 0;
                while (true) {
                    int nextPass = pass + 1;
                    // Each pass tries the ABIs in the order given, so an earlier ABI wins when
                    // several hold the file.
                    if (pass >= 5) {
                        break;
                    }
                    for (String abi : abis) {
                        // Builds the entry path lib/<abi>/<fileName>, e.g. abi arm64-v8a with
                        // libfoo.so on a system with / as separator gives lib/arm64-v8a/libfoo.so;
                        // the same array serves as the log arguments and the lookup key.
                        Object[] logArgs = {"lib" + File.separatorChar + abi + File.separatorChar + fileName, apkPath};
                        profileLogger.log("Looking for %s in APK %s...", logArgs);
                        ZipEntry entry = zipFile.getEntry((String) logArgs[0]);
                        if (entry != null) {
                            // On a hit the zip stays open and goes to the result with its entry;
                            // this method does not close it, so closing is up to whoever uses the
                            // result.
                            StringListIterator result = new StringListIterator(2, false);
                            result.zipFile = zipFile;
                            result.entry = entry;
                            return result;
                        }
                    }
                    pass = nextPass;
                }
                try {
                    // Reached only when this APK holds no match; close errors are ignored and the
                    // search moves on to the next APK.
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Null when no APK could be opened or none holds the file under any of the given ABIs.
        return null;
    }

    /**
     * Java-serializes the list and Base64-encodes the bytes with flag 0, Base64.DEFAULT. Any
     * IOException, such as NotSerializableException for an element that cannot be serialized, is
     * rethrown unchecked.
     */
    public String e(List list) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(list);
            objectOutputStream.flush();
            String encodeToString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
            return encodeToString;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean j(CharSequence charSequence) {
        return false;
    }

    @Override
    public void onResultReceived(int code, Object error) {
        String message;
        String emptyMessage = "";
        // Each known code maps to a fixed result name; 9 and any code not listed get an empty
        // message.
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = emptyMessage;
                break;
        }
        // Only the not-found, IO and parse results are logged as errors with error as their
        // Throwable, so for those codes error must be a Throwable or null, or the cast throws.
        if (code == 6 || code == 7 || code == 8) {
            android.util.Log.e("ProfileInstaller", message, (Throwable) error);
        } else {
            android.util.Log.d("ProfileInstaller", message);
        }
    }

    @Override
    public void onScrollProgress(int offsetPx, int min, int max, int extent) {
    }

    @Override
    public void onScrollLimit(int offsetPx, int min, int max, boolean atEnd) {
    }

    @Override
    public void onMethodCall(MethodCall methodCall, Result result) {
        // Every kind answers the same way, with a null success, so the caller always gets a reply.
        switch (this.f) {
            case 8: {
                result.success(null);
                return;
            }
            default: {
                result.success(null);
                return;
            }
        }
    }

    // Collects the ABI folder names under lib/ that contain the given file in any APK.
    public static String[] i(Context context, String fileName) {
        // Matches lib/<abi>/<fileName> and captures a single path segment, e.g. lib/x86/libfoo.so
        // gives x86 but lib/x86/sub/libfoo.so does not match.
        Pattern compile = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + fileName);
        // A set, so an ABI found in several APKs is listed once; the order of the returned array
        // is not defined.
        HashSet hashSet = new HashSet();
        for (String apkPath : k(context)) {
            ZipFile zipFile;
            try {
                // Unlike f, each APK is opened just once; one that fails to open is skipped.
                zipFile = new ZipFile(new File(apkPath), 1);
            } catch (IOException ignored) {
                zipFile = null;
            }
            if (zipFile != null) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    Matcher matcher = compile.matcher(entries.nextElement().getName());
                    if (matcher.matches()) {
                        hashSet.add(matcher.group(1));
                    }
                }
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
        return (String[]) hashSet.toArray(new String[hashSet.size()]);
    }

    public static String[] k(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String sourceDir = applicationInfo.sourceDir;
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        // Both a null and an empty split list give a one-element array holding the base path.
        if (splitSourceDirs == null || splitSourceDirs.length == 0) {
            return new String[]{sourceDir};
        }
        String[] paths = new String[splitSourceDirs.length + 1];
        paths[0] = sourceDir;
        System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.length);
        return paths;
    }

    // Binary search over newline-separated sorted entries for the labels joined by dots.
    public static final String a(byte[] data, byte[][] labels, int labelIndex) {
        // low and high bound the byte range still searched; each round tests the line around the
        // midpoint and drops the half that cannot hold the target.
        int high = data.length;
        int low = 0;
        while (low < high) {
            int mid;
            // Walks back from the midpoint to the previous line feed (byte 10), or to -1, so start
            // is the first byte of the line containing mid.
            for (mid = (low + high) / 2; mid > -1 && data[mid] != 10; mid--) {}
            int start = mid + 1;
            int end = 1;
            int lineEnd;
            // Scans forward to the line feed that ends the entry; the scan only stops at a line
            // feed, so data must end with one.
            while (true) {
                lineEnd = start + end;
                if (data[lineEnd] == 10) {
                    break;
                }
                end++;
            }
            int entryLength = lineEnd - start;
            // Compares the labels from labels[labelIndex] on, read as one dotted string, against
            // the entry byte by byte as unsigned values.
            int currentLabel = labelIndex;
            int expectDot = 0;
            int labelByteIndex = 0;
            int entryByteIndex = 0;
            int compareResult;
            while (true) {
                int labelByte;
                if (expectDot != 0) {
                    // Between two labels the target contributes byte 46, the ASCII dot.
                    labelByte = 46;
                    expectDot = 0;
                } else {
                    byte b = labels[currentLabel][labelByteIndex];
                    byte[] table = okhttp3.internal.Util.EMPTY_BYTE_ARRAY;
                    labelByte = b & 0xff;
                }
                byte b = data[start + entryByteIndex];
                byte[] table = okhttp3.internal.Util.EMPTY_BYTE_ARRAY;
                compareResult = labelByte - (b & 0xff);
                if (compareResult != 0) {
                    break;
                }
                entryByteIndex++;
                labelByteIndex++;
                // Stops when the entry runs out or the last label is used up; otherwise the
                // comparison moves on to the next label.
                if (entryByteIndex == entryLength) {
                    break;
                }
                if (labels[currentLabel].length != labelByteIndex) {
                    continue;
                }
                if (currentLabel == labels.length - 1) {
                    break;
                }
                currentLabel++;
                // Set to -1 because the dot step's increment brings it back to 0 before the next
                // label's first byte.
                labelByteIndex = -1;
                expectDot = 1;
            }
            // A positive result means the target sorts after this line, so the search continues
            // just past its line feed.
            if (compareResult >= 0) {
                if (compareResult > 0) {
                    low = lineEnd + 1;
                    continue;
                }
                // All compared bytes matched, so the remaining lengths decide; for example labels
                // {a, b} against the entry a.b leave nothing on either side and give a match,
                // while against the entry a the target still has bytes left.
                int remainingEntry = entryLength - entryByteIndex;
                int remainingLabels = labels[currentLabel].length - labelByteIndex;
                currentLabel++;
                int labelCount = labels.length;
                for (; currentLabel < labelCount; currentLabel++) {
                    remainingLabels += labels[currentLabel].length;
                }
                if (remainingLabels >= remainingEntry) {
                    if (remainingLabels <= remainingEntry) {
                        Charset UTF_8 = StandardCharsets.UTF_8;
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(UTF_8, "UTF_8");
                        // Exact match: returns the entry decoded as UTF-8.
                        return new String(data, start, entryLength, UTF_8);
                    }
                    // The entry is a proper prefix of the target, which sorts after it, so the
                    // search moves past this line.
                    low = lineEnd + 1;
                    continue;
                }
            }
            // The target sorts before this line, either by a smaller byte or because the entry has
            // bytes left past it, so the search keeps only the range before the line.
            high = mid;
        }
        // Null once the range is empty without an exact line.
        return null;
    }
}
