// Stand-in for Fetch 1.x (com.tonyodev.fetch): HTTP downloads to files, one at a time on a background
// thread, requests kept in the app's files (fetch.json) across starts, updates delivered on the main thread.
package com.tonyodev.fetch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.tonyodev.fetch.listener.FetchListener;
import com.tonyodev.fetch.request.Request;
import com.tonyodev.fetch.request.RequestInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fetch {
    public static final int STATUS_QUEUED = 900;
    public static final int STATUS_DOWNLOADING = 901;
    public static final int STATUS_PAUSED = 902;
    public static final int STATUS_DONE = 903;
    public static final int STATUS_ERROR = 904;
    public static final int STATUS_REMOVED = 905;

    public static final int ERROR_UNKNOWN = -101;
    public static final int ERROR_FILE_NOT_CREATED = -102;
    public static final int ERROR_CONNECTION_TIMEOUT = -104;
    public static final int ERROR_UNKNOWN_HOST = -105;
    public static final int ERROR_HTTP_NOT_FOUND = -106;
    public static final int ERROR_SERVER_ERROR = -110;
    public static final int ERROR_BAD_REQUEST = -116;

    private static final int TIMEOUT_MS = 20000;
    private static final List<Download> downloads = new ArrayList<>();
    /**
     * A single worker runs every download in turn, and nothing here changes that. In the library,
     * Fetch.Settings can raise the concurrent download limit and restrict the allowed network.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "fetch");
        thread.setDaemon(true);
        return thread;
    });
    private static long nextId = 1;
    private static Fetch current;
    private static File store;

    private final List<FetchListener> listeners = new ArrayList<>();
    private volatile boolean valid = true;

    private static final class Download {
        final long id;
        final Request request;
        volatile int status = STATUS_QUEUED;
        volatile int progress;
        volatile long downloaded;
        volatile long size;
        volatile int error;

        Download(long id, Request request) {
            this.id = id;
            this.request = request;
        }
    }

    /**
     * Hands back one shared instance until it is released, and reloads the stored requests only
     * when the files folder differs from the one last seen. The library's newInstance builds a new
     * instance on every call.
     */
    public static Fetch newInstance(Context context) {
        File file = new File(context.getFilesDir(), "fetch.json");
        if (!file.equals(store)) {
            store = file;
            load();
        }
        if (current == null || !current.valid) {
            current = new Fetch();
        }
        return current;
    }

    public boolean isValid() {
        return valid;
    }

    public long enqueue(Request request) {
        if (!valid) {
            return -1;
        }
        Download download = new Download(nextId++, request);
        downloads.add(download);
        start(download);
        return download.id;
    }

    public RequestInfo get(Request request) {
        for (Download d : downloads) {
            if (d.request.getUrl().equals(request.getUrl()) && d.request.getFilePath().equals(request.getFilePath())) {
                return new RequestInfo(d.id, d.status, d.progress);
            }
        }
        return null;
    }

    public List<RequestInfo> getByStatus(int status) {
        List<RequestInfo> result = new ArrayList<>();
        for (Download d : downloads) {
            if (d.status == status) {
                result.add(new RequestInfo(d.id, d.status, d.progress));
            }
        }
        return result;
    }

    public void pause(long id) {
        Download d = find(id);
        if (d != null && change(d, STATUS_PAUSED, STATUS_QUEUED, STATUS_DOWNLOADING)) {
            post(d);
        }
    }

    public void resume(long id) {
        Download d = find(id);
        if (d != null && d.status == STATUS_PAUSED) {
            start(d);
        }
    }


    public void remove(long id) {
        Download d = find(id);
        if (d != null) {
            downloads.remove(d);
            d.status = STATUS_REMOVED;
            save();
            new File(d.request.getFilePath()).delete();
        }
    }

    public void release() {
        valid = false;
        listeners.clear();
    }

    public void addFetchListener(FetchListener listener) {
        listeners.add(listener);
    }

    public void removeFetchListeners() {
        listeners.clear();
    }

    private static Download find(long id) {
        for (Download d : downloads) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    private static boolean change(Download d, int to, int... from) {
        synchronized (d) {
            for (int status : from) {
                if (d.status == status) {
                    d.status = to;
                    return true;
                }
            }
            return false;
        }
    }

    private static void start(Download d) {
        d.status = STATUS_QUEUED;
        d.error = 0;
        post(d);
        worker.execute(() -> download(d));
    }

    private static void post(Download d) {
        new Handler(Looper.getMainLooper()).post(() -> {
            save();
            Fetch fetch = current;
            if (d.status == STATUS_REMOVED || fetch == null || !fetch.valid) {
                return;
            }
            for (FetchListener listener : new ArrayList<>(fetch.listeners)) {
                listener.onUpdate(d.id, d.status, d.progress, d.downloaded, d.size, d.error);
            }
        });
    }

    /** Reads the requests a former start of the app kept, and goes on with those that were under way. */
    private static void load() {
        downloads.clear();
        nextId = 1;
        try {
            if (store.exists()) {
                String json = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
                downloads.addAll(Arrays.asList(new Gson().fromJson(json, Download[].class)));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        for (Download d : downloads) {
            nextId = Math.max(nextId, d.id + 1);
            if (d.status == STATUS_QUEUED || d.status == STATUS_DOWNLOADING) {
                start(d);
            }
        }
    }

    private static void save() {
        try {
            Files.write(store.toPath(), new Gson().toJson(downloads).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void fail(Download d, int error) {
        d.error = error;
        if (change(d, STATUS_ERROR, STATUS_DOWNLOADING)) {
            post(d);
        }
    }

    private static void download(Download d) {
        if (!change(d, STATUS_DOWNLOADING, STATUS_QUEUED)) {
            return;
        }
        post(d);
        File file = new File(d.request.getFilePath());
        HttpURLConnection connection = null;
        try {
            long have = file.length();
            connection = (HttpURLConnection) new URL(d.request.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : d.request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                fail(d, code == 404 ? ERROR_HTTP_NOT_FOUND : code == 400 ? ERROR_BAD_REQUEST : ERROR_SERVER_ERROR);
                return;
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                have = 0;
            }
            long length = connection.getContentLengthLong();
            d.size = length < 0 ? 0 : have + length;
            OutputStream out;
            try {
                out = new FileOutputStream(file, have > 0);
            } catch (FileNotFoundException e) {
                fail(d, ERROR_FILE_NOT_CREATED);
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream o = out) {
                byte[] buffer = new byte[8192];
                int n;
                while (d.status == STATUS_DOWNLOADING && (n = in.read(buffer)) != -1) {
                    o.write(buffer, 0, n);
                    have += n;
                    d.downloaded = have;
                    int progress = d.size > 0 ? (int) (have * 100 / d.size) : 0;
                    if (progress != d.progress) {
                        d.progress = progress;
                        post(d);
                    }
                }
            }
            if (change(d, STATUS_DONE, STATUS_DOWNLOADING)) {
                d.progress = 100;
                post(d);
            } else if (d.status == STATUS_REMOVED) {
                file.delete();
            }
        } catch (UnknownHostException e) {
            fail(d, ERROR_UNKNOWN_HOST);
        } catch (SocketTimeoutException e) {
            fail(d, ERROR_CONNECTION_TIMEOUT);
        } catch (IOException e) {
            // A failed write, such as on a full disk, lands here as ERROR_UNKNOWN, while the
            // library reports it with its own ERROR_NO_STORAGE_SPACE.
            fail(d, ERROR_UNKNOWN);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
