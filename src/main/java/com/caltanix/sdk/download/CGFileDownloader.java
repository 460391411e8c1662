/*
 * Downloads one URL into a part file on a shared thread pool, sending an HTTP Range request to
 * resume when the part file already holds bytes, and renames the part file onto the destination
 * once the body is fully read. Public calls move a volatile state under the object's monitor:
 * start runs only from IDLE and resume only from PAUSED. Pause and cancel set flags and abort the
 * in-flight OkHttp call; the worker then turns the resulting exception into PAUSED, CANCELLED or
 * FAILED in handleFailure. Progress is reported in whole-percent steps, and listener runtime
 * exceptions are swallowed.
 */
package com.caltanix.sdk.download;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 单文件下载状态机.
 * <ul>
 * <li>单文件下载.</li>
 * <li>只支持单任务控制，不支持多任务并发下载控制.</li>
 * </ul>
 */
public final class CGFileDownloader implements Proguard {
    private static final String LOG_TAG = "CGFileDownloader";
    /**
     * Each read pulls at most 32 KiB from the response stream.
     */
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * 10 per-mille is one percent, so progress callbacks fire at most once per whole percent.
     */
    private static final int PROGRESS_STEP_PERMILLE = 10;
    /**
     * Matches a header such as "bytes 5000-9999/10000"; group 3 may be "*" for an unknown total,
     * which parseContentRange rejects.
     */
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern UNSATISFIED_RANGE =
            Pattern.compile("bytes\\s+\\*/(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * 默认配置的客户端.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(1);
    /**
     * A cached pool, so each submitted download runs on an idle thread or a new one named
     * cg-file-download-N.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "cg-file-download-" + THREAD_NUMBER.getAndIncrement());
        }
    });

    private final String url;
    private final File partFile;
    private final File destinationFile;
    private final CGFileDownloadListener listener;
    /**
     * Set from caller threads and polled by the worker between reads; cancel takes priority over
     * pause in handleFailure.
     */
    private final AtomicBoolean pauseRequested = new AtomicBoolean();
    private final AtomicBoolean cancelRequested = new AtomicBoolean();

    /**
     * Volatile so the unsynchronized checks in pause, cancel and the getters see the latest
     * transition.
     */
    private volatile CGFileDownloadState state = CGFileDownloadState.IDLE;
    /**
     * Kept so pause and cancel can abort a blocking execute or read from another thread; cleared
     * when the response is closed.
     */
    private volatile Call call;
    /**
     * Stays 0 until a response arrives or when the size is unknown, and then progress reads as 0.
     */
    private volatile long totalBytes;

    public CGFileDownloader(String url, File partFile, File destinationFile, CGFileDownloadListener listener) {
        this.url = url;
        this.partFile = partFile;
        this.destinationFile = destinationFile;
        this.listener = listener;
    }

    public void start() {
        // Check and transition happen under one lock, so two concurrent start calls submit only
        // one download.
        synchronized (this) {
            if (state != CGFileDownloadState.IDLE) {
                logDebug("start ignored, state=" + state);
                return;
            }
            state = CGFileDownloadState.DOWNLOADING;
            pauseRequested.set(false);
            cancelRequested.set(false);
        }
        logDebug("start accepted, existingBytes=" + existingPartLength());
        submitDownload();
    }

    public void pause() {
        // The state stays DOWNLOADING until the worker notices the flag and handleFailure switches
        // it to PAUSED.
        if (state != CGFileDownloadState.DOWNLOADING) {
            logDebug("pause ignored, state=" + state);
            return;
        }
        logDebug("pause requested, downloadedBytes=" + existingPartLength());
        pauseRequested.set(true);
        cancelCall();
    }

    /**
     * The part file is kept while paused, so the next download sends a Range request from its
     * length.
     */
    public void resume() {
        synchronized (this) {
            if (state != CGFileDownloadState.PAUSED) {
                logDebug("resume ignored, state=" + state);
                return;
            }
            state = CGFileDownloadState.DOWNLOADING;
            pauseRequested.set(false);
            cancelRequested.set(false);
        }
        logDebug("resume accepted, existingBytes=" + existingPartLength());
        submitDownload();
    }

    /**
     * Ignored in IDLE and terminal states; while DOWNLOADING, the worker finishes cancellation by
     * deleting files and notifying.
     */
    public void cancel() {
        final CGFileDownloadState current = state;
        if (current == CGFileDownloadState.COMPLETED
                || current == CGFileDownloadState.FAILED
                || current == CGFileDownloadState.CANCELLED
                || current == CGFileDownloadState.IDLE) {
            logDebug("cancel ignored, state=" + current);
            return;
        }
        logDebug("cancel requested, state=" + current);
        cancelRequested.set(true);
        cancelCall();
        // With no worker running, a paused download is cancelled here on the caller's thread;
        // rechecking under the lock also covers a pause the worker completed after the flag was
        // set.
        synchronized (this) {
            if (state == CGFileDownloadState.PAUSED) {
                state = CGFileDownloadState.CANCELLED;
                deleteFiles();
                notifyCancelled();
            }
        }
    }

    public CGFileDownloadState getState() {
        return state;
    }

    public boolean isRunning() {
        return state == CGFileDownloadState.DOWNLOADING;
    }

    public boolean isPaused() {
        return state == CGFileDownloadState.PAUSED;
    }

    /**
     * Reads the part file length and rounds down to a whole percent, e.g. 12,345 of 100,000 bytes
     * gives 123 per-mille, step 12, reported as 120.
     */
    public CGFileDownloadProgress getProgress() {
        final long downloaded = partFile.isFile() ? partFile.length() : 0L;
        final int permille = progressPermille(downloaded, totalBytes);
        return new CGFileDownloadProgress(progressStep(permille) * PROGRESS_STEP_PERMILLE, downloaded, totalBytes);
    }

    private void submitDownload() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                runDownload();
            }
        });
    }

    /**
     * Every exception from download, including the IOException OkHttp throws for a cancelled call,
     * is routed to handleFailure.
     */
    private void runDownload() {
        try {
            download();
        } catch (Exception e) {
            handleFailure(e);
        }
    }

    private void handleFailure(Exception e) {
        synchronized (this) {
            // An exception arriving after a terminal state leaves that state and its callbacks
            // untouched.
            if (state == CGFileDownloadState.COMPLETED
                    || state == CGFileDownloadState.CANCELLED
                    || state == CGFileDownloadState.FAILED) {
                return;
            }
            if (cancelRequested.get()) {
                state = CGFileDownloadState.CANCELLED;
                logDebug("download cancelled, files will be deleted");
                deleteFiles();
                notifyCancelled();
                return;
            }
            // Pausing keeps the part file and clears the flag so a later resume starts clean.
            if (pauseRequested.get()) {
                state = CGFileDownloadState.PAUSED;
                pauseRequested.set(false);
                logDebug("download paused, downloadedBytes=" + existingPartLength());
                notifyPaused(getProgress());
                return;
            }
            // The failure callback runs outside the lock; the part file is left in place.
            state = CGFileDownloadState.FAILED;
        }
        logError("download failed, error=" + errorMessage(e));
        notifyFailed(toDownloadError(e));
    }

    private void download() throws Exception {
        // Catches a pause or cancel that arrived before the call existed, when cancelCall had
        // nothing to abort.
        if (cancelRequested.get() || pauseRequested.get()) {
            throw new IOException("download interrupted");
        }
        ensureParentDirectory(partFile);
        ensureParentDirectory(destinationFile);

        // The resume offset is the part file length, e.g. 5000 bytes already on disk sends "Range:
        // bytes=5000-".
        final long rangeStart = partFile.isFile() ? partFile.length() : 0L;
        Request.Builder requestBuilder = new Request.Builder().url(url);
        logDebug("request start, target=" + url + ", existingBytes=" + rangeStart + ", range=" + (rangeStart > 0L));
        if (rangeStart > 0L) {
            requestBuilder.header("Range", "bytes=" + rangeStart + "-");
        }

        // The call is published before execute so another thread can abort it while it blocks.
        call = HTTP_CLIENT.newCall(requestBuilder.build());
        Response response = call.execute();
        try {
            final ResponseBody body = response.body();
            logDebug("response received, code=" + response.code()
                    + ", contentLength=" + (body == null ? -1L : body.contentLength())
                    + ", contentRange=" + response.header("Content-Range"));

            if (response.code() == 416 && rangeStart > 0L) {
                final long total = parseUnsatisfiedRangeTotal(response.header("Content-Range"));
                if (total == rangeStart) {
                    logDebug("range already complete, finalize existing partial file");
                    finishDownload();
                    return;
                }
            }

            if (!response.isSuccessful()) {
                throw new DownloadException(CGFileDownloadError.Code.HTTP, "HTTP " + response.code(), response.code());
            }
            if (body == null) {
                throw new DownloadException(CGFileDownloadError.Code.RESPONSE, "empty response body", 0);
            }

            final ContentRange contentRange = parseContentRange(response.header("Content-Range"));
            // Append only when a range was asked for and 206 came back; a 200 carries the whole
            // body, so the part file is rewritten from zero.
            final boolean append = rangeStart > 0L && response.code() == 206;
            if (append && contentRange == null) {
                throw new DownloadException(CGFileDownloadError.Code.RESPONSE,
                        "missing Content-Range for partial response", 0);
            }

            long downloaded = append ? rangeStart : 0L;
            if (!append && rangeStart > 0L) {
                logDebug("server did not return partial response, restart from zero");
                deleteFile(partFile);
            }
            final long contentLength = body.contentLength();
            // Prefers the Content-Range total; otherwise the body length, where an unknown length
            // of -1 becomes 0, disabling progress and the completeness check.
            totalBytes = contentRange != null ? contentRange.total : Math.max(0L, contentLength);

            logDebug("response accepted, append=" + append + ", totalBytes=" + totalBytes);

            // A 206 starting anywhere other than the current file length would splice bytes at the
            // wrong offset.
            if (append && contentRange.start != rangeStart) {
                throw new DownloadException(CGFileDownloadError.Code.RESPONSE, "invalid Content-Range", 0);
            }

            final InputStream input = new BufferedInputStream(body.byteStream());
            final OutputStream output = new BufferedOutputStream(new FileOutputStream(partFile, append));
            try {
                final byte[] buffer = new byte[BUFFER_SIZE];
                // Starts from the resumed offset, so the first callback comes only after the next
                // whole percent is crossed.
                int lastProgressStep = progressStep(progressPermille(downloaded, totalBytes));
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    downloaded += read;
                    final int progressStep = progressStep(progressPermille(downloaded, totalBytes));
                    if (progressStep > lastProgressStep) {
                        lastProgressStep = progressStep;
                        notifyProgress(new CGFileDownloadProgress(progressStep * PROGRESS_STEP_PERMILLE, downloaded, totalBytes));
                    }
                    // Checked after each chunk so a pause or cancel stops within one buffer even
                    // if the stream keeps delivering.
                    if (pauseRequested.get() || cancelRequested.get()) {
                        throw new IOException("download interrupted");
                    }
                }
                output.flush();
            } finally {
                output.close();
                input.close();
            }

            // Catches a request that arrived after the last read, so the download does not
            // finalize.
            if (pauseRequested.get() || cancelRequested.get()) {
                throw new IOException("download interrupted");
            }
            // A body shorter than the known total fails with RESPONSE and keeps the part file for
            // a later resume.
            if (totalBytes > 0L && downloaded < totalBytes) {
                throw new DownloadException(CGFileDownloadError.Code.RESPONSE, "incomplete response", 0);
            }
            finishDownload();
        } finally {
            // Runs on every path, including the early return after a 416, so the call is never
            // left published.
            response.close();
            call = null;
        }
    }

    /**
     * The existing destination is deleted first because File.renameTo is not guaranteed to
     * overwrite; COMPLETED is set before the final 1000 per-mille progress and completion
     * callbacks.
     */
    private void finishDownload() throws IOException {
        if (!partFile.isFile()) {
            throw new DownloadException(CGFileDownloadError.Code.STORAGE, "missing partial file", 0);
        }
        if (destinationFile.exists() && !destinationFile.delete()) {
            throw new DownloadException(CGFileDownloadError.Code.STORAGE, "cannot replace destination file", 0);
        }
        if (!partFile.renameTo(destinationFile)) {
            throw new DownloadException(CGFileDownloadError.Code.STORAGE, "cannot finalize destination file", 0);
        }

        synchronized (this) {
            state = CGFileDownloadState.COMPLETED;
        }
        logDebug("file finalized, destination=" + filePath(destinationFile) + ", bytes=" + destinationFile.length());
        notifyProgress(new CGFileDownloadProgress(1000, destinationFile.length(), destinationFile.length()));
        notifyCompleted(destinationFile);
    }

    /**
     * Only DownloadException carries a specific code and HTTP status; any other exception is
     * reported as NETWORK with status 0.
     */
    private CGFileDownloadError toDownloadError(Exception e) {
        if (e instanceof DownloadException) {
            DownloadException exception = (DownloadException) e;
            return new CGFileDownloadError(exception.code, exception.getMessage(), exception.httpCode, e);
        }
        return new CGFileDownloadError(CGFileDownloadError.Code.NETWORK,
                e == null ? "download failed" : e.getMessage(), 0, e);
    }

    /**
     * mkdirs can return false when another thread created the directory meanwhile, so isDirectory
     * is checked again before failing.
     */
    private void ensureParentDirectory(File file) throws IOException {
        final File directory = file.getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            logError("cannot create parent directory, path=" + filePath(directory));
            throw new DownloadException(CGFileDownloadError.Code.STORAGE, "cannot create download directory", 0);
        }
    }

    private void cancelCall() {
        // Read once into a local because the worker may null the field concurrently.
        final Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Cancellation removes both the partial data and any previously finalized destination.
     */
    private void deleteFiles() {
        deleteFile(partFile);
        deleteFile(destinationFile);
    }

    private static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        // The delete result is not checked, so a file that cannot be removed is left silently.
        if (file.exists()) {
            file.delete();
        }
    }

    private long existingPartLength() {
        return partFile != null && partFile.isFile() ? partFile.length() : 0L;
    }

    private static String filePath(File file) {
        return file == null ? "null" : file.getAbsolutePath();
    }

    private static String errorMessage(Exception e) {
        return e == null ? "null" : e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    private static void logDebug(String log) {
        LogUtil.terminal(LogUtil.LogType.d, LOG_TAG, log);
    }

    private static void logError(String log) {
        LogUtil.terminal(LogUtil.LogType.e, LOG_TAG, log);
    }

    private void notifyProgress(CGFileDownloadProgress progress) {
        try {
            listener.onProgress(progress);
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyPaused(CGFileDownloadProgress progress) {
        try {
            listener.onPaused(progress);
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyCompleted(File file) {
        try {
            listener.onCompleted(file);
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyCancelled() {
        try {
            listener.onCancelled();
        } catch (RuntimeException ignored) {
        }
    }

    private void notifyFailed(CGFileDownloadError error) {
        try {
            listener.onFailed(error);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Integer division rounds down, e.g. 999 per-mille is step 99.
     */
    private static int progressStep(int permille) {
        return permille / PROGRESS_STEP_PERMILLE;
    }

    /**
     * Multiplying through BigInteger keeps downloaded * 1000 from overflowing long, e.g. 1 of 3
     * bytes gives 333.
     */
    private static int progressPermille(long downloaded, long total) {
        if (downloaded <= 0L || total <= 0L) {
            return 0;
        }
        if (downloaded >= total) {
            return 1000;
        }
        return BigInteger.valueOf(downloaded).multiply(BigInteger.valueOf(1000L))
                .divide(BigInteger.valueOf(total))
                .intValue();
    }

    /**
     * Returns null when the header is absent, has a "*" total, has end below start or total not
     * above end, or holds numbers too large for long.
     */
    private static ContentRange parseContentRange(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = CONTENT_RANGE.matcher(value.trim());
        if (!matcher.matches() || "*".equals(matcher.group(3))) {
            return null;
        }
        try {
            final long start = Long.parseLong(matcher.group(1));
            final long end = Long.parseLong(matcher.group(2));
            final long total = Long.parseLong(matcher.group(3));
            if (end < start || total <= end) {
                return null;
            }
            return new ContentRange(start, end, total);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns -1 when the header is absent or malformed, which never equals the positive
     * rangeStart it is compared with.
     */
    private static long parseUnsatisfiedRangeTotal(String value) {
        if (value == null) {
            return -1L;
        }
        Matcher matcher = UNSATISFIED_RANGE.matcher(value.trim());
        if (!matcher.matches()) {
            return -1L;
        }
        try {
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static final class ContentRange {
        private final long start;
        private final long end;
        private final long total;

        private ContentRange(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.total = total;
        }
    }

    private static final class DownloadException extends IOException {
        private final CGFileDownloadError.Code code;
        private final int httpCode;

        DownloadException(CGFileDownloadError.Code code, String message, int httpCode) {
            super(message);
            this.code = code;
            this.httpCode = httpCode;
        }
    }
}
