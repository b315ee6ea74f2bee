/*
 * Runs queued HTTP downloads one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts that carry the request's own extras plus that stage's data.
 * onHandleIntent reads the request extras, skips URIs cancelled before their turn, and calls
 * downloadFile, which holds a Wi-Fi lock and streams through HttpDownloads with a
 * DownloadProgressListener; it then broadcasts the outcome. Cancels are acted on at once in
 * onStartCommand on the main thread, which flags the running download through the shared volatile
 * fields and records the URI in cancelledUris; the queued cancel intent later clears that entry.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    // Actions
    public static final String ACTION_CANCEL = 
        "com.gardario.Music70s.radio.FileDownloader.action.CANCEL";
    
    // Broadcasts
    public static final String BROADCAST_DOWNLOADING = 
        "com.gardario.Music70s.radio.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = 
        "com.gardario.Music70s.radio.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = 
        "com.gardario.Music70s.radio.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = 
        "com.gardario.Music70s.radio.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = 
        "com.gardario.Music70s.radio.FileDownloader.broadcast.PROGRESS";
    
    // Extras (for both intents and broadcasts)
    public static final String EXTRA_FROM_URI = 
        "com.gardario.Music70s.radio.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = 
        "com.gardario.Music70s.radio.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = 
        "com.gardario.Music70s.radio.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER =
        "com.gardario.Music70s.radio.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.gardario.Music70s.radio.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = 
        "com.gardario.Music70s.radio.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = 
        "com.gardario.Music70s.radio.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
        "com.gardario.Music70s.radio.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = 
        "com.gardario.Music70s.radio.extra.TIMESTAMP";

    /**
     * Set by the worker thread for the current request and read by onStartCommand on the main
     * thread to decide whether a cancel targets it, hence volatile like the two fields below.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Cancels for queued downloads, by URI, with the cancel's timestamp. The queued request is
     * skipped when its turn comes; the cancel intent, queued behind it, removes the entry.
     */
    private final ConcurrentHashMap<String, Long> cancelledUris = new ConcurrentHashMap<String, Long>();
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the transfer in flight, replaced for each download so that onStartCommand and
     * onDestroy can abort the current one.
     */
    volatile DownloadProgressListener progressListener;

    final class DownloadProgressListener implements HttpDownloads.ProgressListener
    {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set from the main thread by a cancel or by onDestroy, and read on the worker thread
         * during the transfer.
         */
        volatile boolean aborted;

        DownloadProgressListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getBufferSize()
        {
            // Five percent of the total, but never below 2048 × 1024 = 2,097,152 bytes: a 100 MB
            // file gives 5 MB, while a 10 MB file gives 0.5 MB, which is raised to 2 MB. A total
            // of zero also yields 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public boolean reportProgress(long bytesRead)
        {
            // Progress is broadcast only until an abort is set; returning true hands that abort
            // request back to the caller of reportProgress.
            if (!aborted)
                broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
            return aborted;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private File downloadFile(
        String fromUri, String toUri, String acceptHeader,
        Collection<String> unacceptableMimeTypes,
        boolean overwrite, Intent originalIntent)
    {
        if (fromUri == null || toUri == null)
            return null;

        File file = new File(toUri);
        // When the target is a directory, the file name is guessed from the URL and the file is
        // placed inside that directory.
        if (file.isDirectory())
        {
            String fileName;
            fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        // An existing file is kept with no transfer and no DOWNLOADING broadcast; onHandleIntent
        // then reports it as downloaded.
        if (!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = null;
        try
        {
            // Keep Wi-Fi awake during the transfer
            WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
            if (wifiLock != null)
            {
                // The lock is not reference counted, so the single release in finally frees it. A
                // failed acquire is only logged, and the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }

            toUri = file.getAbsolutePath();

            broadcastDownloading(fromUri, toUri, originalIntent);

            // The listener gets a copy of the intent, so it keeps its own set of extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));

            HttpURLConnection conn = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);

            if (conn != null)
            {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // catch below, with an ERROR broadcast and a null result.
                if (unacceptableMimeTypes != null && HttpDownloads.hasUnacceptableContentType(conn, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                HttpDownloads.download(conn, file, progressListener);
            }
            return file;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally
        {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toUri, Intent originalIntent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast starts from the caller's extras, and the stage's own keys then overwrite
        // any extras with the same names.
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long bytesRead, long totalBytes, Intent originalIntent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks the running transfer as cancelled and aborts its listener, so the transfer stops
        // when the service is destroyed.
        cancelled = true;
        if (progressListener != null)
            progressListener.aborted = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        // A cancel was acted on in onStartCommand; here it only clears its entry.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Removing with a value drops the entry only while it still holds this cancel's
            // timestamp. If cancels at 10 and then 20 were recorded, the second overwrote the
            // first, so the first one's remove(uri, 10) leaves the newer entry in place for
            // requests still queued.
            String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (cancelUri != null)
                cancelledUris.remove(cancelUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            return;
        }
        // Reset for each request so that a cancel of the previous download does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toUri = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
            intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toUri == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        Long cancelTime = cancelledUris.get(fromUri);
        // A recorded cancel skips this request when either timestamp is 0 or the cancel is not
        // older than the request. A request at 100 with a cancel at 150 is skipped; with a cancel
        // at 50 it runs.
        if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp))
        {
            broadcastCancelled(fromUri, intent);
            return;
        }

        File file = downloadFile(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancelled flag is checked first, so an aborted transfer is reported as CANCELLED
        // even when a file came back. A null file without a cancel has already had its ERROR
        // broadcast inside downloadFile.
        if (cancelled)
            broadcastCancelled(fromUri, intent);
        else if (file != null)
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Applies the same timestamp rule as onHandleIntent to the running download: a
                // cancel at 150 matches a download started at 100, and a cancel at 50 does not.
                boolean matchTimestamp = timestamp == 0 ||
                    this.timestamp == 0 ||
                    timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty URI cancels nothing and is not
                // recorded. Any other URI must equal the running one and pass the timestamp rule.
                if (fromUri == null || (fromUri.length() > 0 &&
                    fromUri.equals(this.fromUri) && matchTimestamp))
                {
                    // onHandleIntent reports the running download as cancelled once it stops.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.aborted = true;
                }
                // Queued requests for the URI are skipped too.
                if (fromUri != null && fromUri.length() > 0)
                    cancelledUris.put(fromUri, timestamp);
            }
        }
        // Handing the intent on to IntentService queues it, cancels included, for onHandleIntent
        // on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String fromUri, String toUri, Intent originalIntent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toUri);
        broadcastManager.sendBroadcast(broadcast);
    }
}
