// Stand-in for Fetch 1.x (com.tonyodev.fetch) FetchListener.
package com.tonyodev.fetch.listener;

public interface FetchListener {
    void onUpdate(long id, int status, int progress, long downloadedBytes, long fileSize, int error);
}
