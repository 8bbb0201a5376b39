/*
 * Stand-in for the host's download service: Robolectric's DownloadManager only records requests,
 * so this shadow also carries them out. It fetches the request's URL on a background thread through
 * the same JVM routing as the app (the backend stand-in's proxy), stores the bytes at the
 * request's destination, reports the status through the query cursor, and gives the finished
 * file's content Uri (content://downloads/all_downloads/ID), readable through the ContentResolver
 * as on a device. Registered for every run in robolectric.properties.
 */
package stubs;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadStandIn extends ShadowDownloadManager {
    @Implementation @Override protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request); ShadowRequest download = Shadow.extract(request); download.setStatus(DownloadManager.STATUS_RUNNING);
        Downloads provider = new Downloads(); ProviderInfo info = new ProviderInfo(); info.authority = "downloads";
        provider.attachInfo(RuntimeEnvironment.getApplication(), info); ShadowContentResolver.registerProviderInternal("downloads", provider);
        Thread fetch = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
                if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
                File file = new File(download.getDestination().getPath()); file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) { Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
                download.setTotalSize(file.length()); download.setBytesSoFar(file.length()); download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception error) { download.setStatus(DownloadManager.STATUS_FAILED); }
        }, "download-" + id);
        fetch.setDaemon(true); fetch.start();
        return id;
    }
    @Implementation protected Uri getUriForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        if (request == null || ((ShadowRequest) Shadow.extract(request)).getStatus() != DownloadManager.STATUS_SUCCESSFUL) return null;
        return Uri.parse("content://downloads/all_downloads/" + id);
    }

    /** The downloads provider: opens a finished download's file for reading. */
    private final class Downloads extends ContentProvider {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            DownloadManager.Request request = getRequest(Long.parseLong(uri.getLastPathSegment()));
            if (request == null) throw new java.io.FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(((ShadowRequest) Shadow.extract(request)).getDestination().getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
        @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }
}
