/*
 * Fetches a small JSON update manifest over HTTPS, and on request downloads the APK it lists and
 * hands it to the system installer only if the file's SHA-256 digest matches the manifest. check
 * fetches and validates the manifest on the single IO thread, then posts back to the main thread
 * to report the result or offer the update. Accepting the offer calls startDownload, which queues
 * the file with DownloadManager and polls its status on the main looper. Once the download
 * succeeds, verifyAndInstall hashes the file on the IO thread and launches the installer on a
 * match. The checking flag, the IO executor and the MAIN handler are static and shared by every
 * call.
 */
package org.symedex.mixercontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Update checker that installs only an HTTPS APK whose SHA-256 matches the published update manifest. */
final class UpdateChecker {
    private static final String FEED =
            "https://updates.example"
                    + "/storage/v1/object/public/mixer-app-updates/update.json";

    private static final String ORIGIN = "https://updates.example";
    /**
     * Prefix that safeUrl requires, followed by a slash, at the start of the APK path.
     */
    private static final String STORAGE_PATH = "/storage/v1/object/public/mixer-app-updates";
    /**
     * Milliseconds in a day, 24 * 60 * 60 * 1000 = 86,400,000, the minimum gap between automatic
     * checks.
     */
    private static final long ONE_DAY = 24L * 60L * 60L * 1_000L;
    /**
     * A single thread, so a manifest fetch and an APK hash run one at a time in the order they are
     * submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set before a fetch is queued and cleared only in the main-thread callback, so a second call
     * made while a fetch is in flight returns at once.
     */
    private static boolean checking = false;

    private UpdateChecker() {}

    /**
     * Automatic calls (manual false) are throttled by the stored last_check time and stay silent
     * on errors or when no newer build exists. Manual calls skip the throttle and report every
     * outcome in a toast.
     */
    static void check(Activity activity, boolean manual) {
        SharedPreferences preferences = activity.getSharedPreferences("update_check", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // With nothing stored, the default of 0 makes the gap larger than a day, so the first
        // automatic check goes ahead.
        if (!manual && now - preferences.getLong("last_check", 0L) < ONE_DAY) return;
        if (checking) return;
        checking = true;

        IO.execute(() -> {
            String error = null;
            JSONObject manifest = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(FEED).openConnection();
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(6_000);
                // Redirects are not followed, so a 3xx reply fails the 200 test below instead of
                // loading content from another location.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                try {
                    if (connection.getResponseCode() != 200) {
                        throw new Exception("Update service not published (HTTP "
                                + connection.getResponseCode() + ").");
                    }
                    // A declared length over 16,384 bytes is rejected before reading. An unknown
                    // length reports -1 and passes here, which leaves readLimit to cap the body.
                    if (connection.getContentLengthLong() > 16_384L) {
                        throw new Exception("Update response is unexpectedly large.");
                    }
                    try (InputStream input = connection.getInputStream()) {
                        byte[] bytes = readLimit(input, 16_384);
                        manifest = new JSONObject(new String(bytes, "UTF-8"));
                    }
                } finally {
                    connection.disconnect();
                }
                // Missing fields fall back to values that fail the test below: -1 for the build,
                // and empty strings that safeUrl and the 64-hex-digit pattern both reject.
                int build = manifest.optInt("versionCode", -1);
                String apkUrl = manifest.optString("apkUrl", "");
                String sha = manifest.optString("sha256", "");
                if (build < 1 || !safeUrl(apkUrl) || !sha.matches("[0-9a-fA-F]{64}")) {
                    throw new Exception("Update configuration incomplete.");
                }
                // The timestamp is written only after a valid manifest, so a failed automatic
                // check is tried again on the next call rather than a day later.
                preferences.edit().putLong("last_check", now).apply();
            } catch (Exception exception) {
                error = exception.getMessage() == null ? "Unable to check for updates." : exception.getMessage();
            }
            // Copies that the lambda can capture. checked is non-null whenever message is null,
            // because error stays null only if the whole try block finished.
            JSONObject checked = manifest;
            String message = error;
            MAIN.post(() -> {
                checking = false;
                // checking is cleared before this early return, so a closed activity does not
                // block later checks.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (message != null) {
                    if (manual) message(activity, message);
                    return;
                }
                // Reads the same versionCode that was validated as at least 1 on the IO thread.
                int build = checked.optInt("versionCode");
                // 23 is the build number of this release.
                if (build <= 23) {
                    if (manual) message(activity, "You're running the latest published version.");
                    return;
                }
                String name = checked.optString("versionName", "New version");
                String notes = checked.optString("notes", "");
                new AlertDialog.Builder(activity)
                        .setTitle("Mixer Control update available")
                        .setMessage("Version " + name + " (Build " + build + ")\n\n" + notes
                                + "\n\nInstall over the current app; do not uninstall it.")
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Download & Install", (dialog, which) ->
                                startDownload(activity, checked))
                        .show();
            });
        });
    }

    /**
     * Copies the stream in 4 KiB chunks and throws as soon as the total would exceed max. With max
     * 16,384, a 16,384-byte body is accepted and a 16,385-byte body is rejected.
     */
    private static byte[] readLimit(InputStream input, int max) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > max) throw new Exception("Update response exceeds limit.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Accepts only an https URL on the update host with no user info, no explicit port, no query
     * and no fragment, whose path lies under STORAGE_PATH and ends in .apk. Writing :443 out fails
     * the test, because getPort then returns 443 rather than -1. A parse exception counts as a
     * rejection.
     */
    private static boolean safeUrl(String value) {
        try {
            Uri uri = Uri.parse(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "updates.example".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null && uri.getPort() == -1
                    && uri.getPath() != null
                    && uri.getPath().startsWith(STORAGE_PATH + "/")
                    && uri.getPath().endsWith(".apk")
                    && uri.getQuery() == null && uri.getFragment() == null;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * From Android 8.0 the app needs the per-source install permission. Without it the user is
     * sent to settings, and nothing resumes afterwards, so the user must start the check again.
     */
    private static void startDownload(Activity activity, JSONObject manifest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Allow app updates")
                    .setMessage("Android requires permission to install updates from Midway Mixer Control. "
                            + "Enable 'Allow from this source', then return and tap Check for App Updates again.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Open Settings", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        try { activity.startActivity(intent); }
                        catch (Exception exception) {
                            message(activity, "Open Settings and allow installation from this app.");
                        }
                    }).show();
            return;
        }

        try {
            DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloads == null) {
                message(activity, "Android Download Manager is unavailable on this tablet.");
                return;
            }
            // getInt and getString throw on missing keys, and the outer catch turns that into a
            // toast.
            int build = manifest.getInt("versionCode");
            Uri url = Uri.parse(manifest.getString("apkUrl"));
            // The file is saved in the app's external files Downloads directory, with the build
            // number in its name.
            DownloadManager.Request request = new DownloadManager.Request(url)
                    .setTitle("Midway Mixer Control — Build " + build)
                    .setDescription("Verified APK update")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverMetered(true)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                            "midway-mixer-" + build + ".apk");
            long id = downloads.enqueue(request);
            message(activity, "Downloading update…");

            long started = SystemClock.elapsedRealtime();
            // A one-element array lets the lambda refer to itself so it can reschedule itself.
            Runnable[] poller = new Runnable[1];
            poller[0] = () -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Gives up 180,000 ms (three minutes) after enqueueing. The time is measured on
                // elapsedRealtime, so changes to the wall clock do not affect it.
                if (SystemClock.elapsedRealtime() - started > 180_000L) {
                    message(activity, "Download timed out. Check Downloads and try again.");
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
                try (Cursor cursor = downloads.query(query)) {
                    if (cursor == null || !cursor.moveToFirst()) {
                        message(activity, "Download not found. Please retry.");
                        return;
                    }
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_FAILED) {
                        message(activity, "Download failed. Check the internet connection.");
                        return;
                    }
                    // Pending, running and paused downloads all land here and poll again after 900
                    // ms, about 200 polls within the time limit.
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        MAIN.postDelayed(poller[0], 900);
                        return;
                    }
                } catch (Exception exception) {
                    message(activity, "Could not check download status.");
                    return;
                }
                // Reached only on STATUS_SUCCESSFUL, after the cursor has been closed.
                Uri apkUri = downloads.getUriForDownloadedFile(id);
                if (apkUri == null) {
                    message(activity, "Downloaded APK isn't accessible.");
                    return;
                }
                verifyAndInstall(activity, apkUri, manifest.optString("sha256"));
            };
            MAIN.postDelayed(poller[0], 1_100);
        } catch (Exception exception) {
            message(activity, "Could not download update: " + exception.getMessage());
        }
    }

    /**
     * Hashes the downloaded content on the IO thread and compares the lowercase hex result with
     * the manifest value, ignoring case. Any read or digest exception leaves valid false, so
     * nothing is installed.
     */
    private static void verifyAndInstall(Activity activity, Uri apkUri, String expected) {
        IO.execute(() -> {
            boolean valid = false;
            try (InputStream input = activity.getContentResolver().openInputStream(apkUri)) {
                if (input == null) throw new Exception("Missing download");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[16_384];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
                StringBuilder actual = new StringBuilder();
                // value & 0xff maps the signed byte to 0–255, so %02x prints exactly two digits.
                // For example, byte -1 becomes ff.
                for (byte value : digest.digest()) actual.append(String.format(Locale.US, "%02x", value & 0xff));
                valid = actual.toString().equalsIgnoreCase(expected);
            } catch (Exception ignored) {}
            boolean finalValid = valid;
            MAIN.post(() -> {
                if (activity.isFinishing()) return;
                if (!finalValid) {
                    message(activity, "Update download failed security verification. Nothing was installed.");
                    return;
                }
                try {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // NEW_TASK is added alongside the read grant, and ClipData carries the same
                    // URI, so the installer activity can open the content URI.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setClipData(ClipData.newRawUri("APK", apkUri));
                    activity.startActivity(install);
                } catch (Exception exception) {
                    message(activity, "Android couldn't open its package installer: " + exception.getMessage());
                }
            });
        });
    }

    /**
     * Every user-facing message in this class is shown as a long toast on the given activity.
     */
    private static void message(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
