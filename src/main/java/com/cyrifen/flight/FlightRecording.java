/*
 * Records the on-screen map area to an MP4 video. start measures the map's window rectangle and
 * hands setup to a dedicated handler thread, which sizes the video, configures a surface-fed H.264
 * MediaRecorder and opens the output. Frames are then pulled on the main thread by PixelCopy,
 * whose callback on the encoder thread scales each bitmap onto the recorder surface and schedules
 * the next capture. stop can come from recorder errors, the indicator button or a changed
 * viewport; it sets the shared stopping flag once and queues save on the encoder thread, which
 * finalizes or deletes the file, reports back on the main thread and ends the thread.
 */
package com.cyrifen.flight;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class FlightRecording {
    private final FlightActivity activity;
    private final Runnable finished;
    /**
     * Main-thread handler: capture, stop and the indicator run here, while prepare, PixelCopy
     * callbacks and save run on the thread below.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("SkyChart video");
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final WebView map;
    /**
     * Window coordinates of the map, fixed at start; the video size and every copy rectangle
     * derive from it.
     */
    private final Rect source = new Rect();
    private final int[] position = new int[2];
    /**
     * Held as one instance so stop can remove a pending capture with removeCallbacks.
     */
    private final Runnable capture = this::captureFrame;

    private Handler encoder;
    private MediaRecorder recorder;
    private ParcelFileDescriptor descriptor;
    private Uri entry;
    private File legacyFile;
    private Surface surface;
    private Bitmap frame;
    private String fileName;
    private PopupWindow indicator;
    /**
     * Consecutive failed pixel copies; any successful copy resets it to zero.
     */
    private int failedCopies;
    /**
     * Volatile because it is set on the main thread and read in callbacks on the encoder thread;
     * once true it never resets, so each instance records once.
     */
    private volatile boolean stopping;
    /**
     * Set only after recorder.start succeeds, so save calls recorder.stop only on a running
     * recorder.
     */
    private boolean started;

    FlightRecording(FlightActivity activity, WebView map, Runnable finished) {
        this.activity = activity;
        this.map = map;
        this.finished = finished;
    }

    /**
     * Call before stop, which posts to the encoder handler created here. The map rectangle is read
     * on the caller's thread, then setup moves to the encoder thread.
     */
    void start() {
        map.getLocationInWindow(position);
        source.set(position[0], position[1], position[0] + map.getWidth(), position[1] + map.getHeight());
        thread.start();
        encoder = new Handler(thread.getLooper());
        encoder.post(this::prepare);
    }

    private void prepare() {
        try {
            // Fails before any recorder or file is created; the catch below then queues stop.
            if (source.isEmpty()) {
                throw new IOException("No flight viewport");
            }
            // Fit the viewport into 1280x720 and round both sides down to multiples of 16.
            double scale = Math.min(1, Math.min(1280 / (double) Math.max(source.width(), source.height()),
                    720 / (double) Math.min(source.width(), source.height())));
            // Example: a 1000x500 view gives scale min(1, 1.28, 1.44) = 1, so 1000 becomes 992 and
            // 500 becomes 496; a 2560x1440 view gives scale 0.5 and exactly 1280x720. The max with
            // 16 keeps a tiny view from producing a zero side.
            int width = Math.max(16, (int) (source.width() * scale / 16) * 16);
            int height = Math.max(16, (int) (source.height() * scale / 16) * 16);
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            recorder = new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // MediaRecorder needs the source, then the output format, then encoder settings and
            // the output file before prepare; this order follows that state machine.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(4_000_000);
            prepareOutput();
            // Listener callbacks are not on the main thread, so stop is posted there.
            recorder.setOnErrorListener((ignored, what, extra) -> main.post(this::stop));
            recorder.setOnInfoListener((ignored, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    main.post(this::stop);
                }
            });
            recorder.prepare();
            // The input surface exists only after prepare; whatever is drawn on it becomes video.
            surface = recorder.getSurface();
            recorder.start();
            started = true;
            // Capturing starts only once the recorder runs; any failure above posts stop instead,
            // and save then releases whatever was created.
            main.post(capture);
        } catch (IOException | RuntimeException exception) {
            main.post(this::stop);
        }
    }

    private void captureFrame() {
        // A capture already dispatched when stop ran does nothing.
        if (stopping) {
            return;
        }
        // Bitmap and video size are fixed, so leaving the flight map, hiding the view, or moving
        // or resizing it ends the recording rather than copying a mismatched area.
        map.getLocationInWindow(position);
        if (!activity.onFlightMap() || !map.isShown()
                || source.left != position[0] || source.top != position[1]
                || map.getWidth() != source.width() || map.getHeight() != source.height()) {
            stop();
            return;
        }
        // The next frame is due 34 ms after this request starts, about 30 frames per second; if
        // the copy and encode take longer, postAtTime runs the capture right away.
        long deadline = SystemClock.uptimeMillis() + 34;
        try {
            // The callback runs on the encoder thread, so drawing and encoding stay off the main
            // thread; a copy of source is passed so the request holds its own rectangle.
            PixelCopy.request(activity.getWindow(), new Rect(source), frame, result -> {
                if (stopping) {
                    return;
                }
                if (result == PixelCopy.SUCCESS) {
                    failedCopies = 0;
                    try {
                        Canvas canvas = surface.lockHardwareCanvas();
                        try {
                            // The destination is the full canvas, so the bitmap is scaled to fill
                            // the surface whatever its exact dimensions.
                            canvas.drawBitmap(frame, null,
                                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
                        } finally {
                            // Unlocking in finally posts the frame and keeps the surface from
                            // staying locked if drawing throws.
                            surface.unlockCanvasAndPost(canvas);
                        }
                    } catch (RuntimeException exception) {
                        main.post(this::stop);
                        return;
                    }
                    // Posted after every drawn frame, but only the first creates the popup, so the
                    // indicator appears once a frame has really been recorded.
                    main.post(this::showIndicator);
                } else if (++failedCopies >= 8) {
                    main.post(this::stop);
                    return;
                }
                main.postAtTime(capture, deadline);
            }, encoder);
        } catch (IllegalArgumentException exception) {
            stop();
        }
    }

    private void showIndicator() {
        // Skipped when already shown, when stopping, or when the map is detached, since
        // showAtLocation needs an attached anchor view.
        if (stopping || indicator != null || !map.isAttachedToWindow()) {
            return;
        }
        Button button = new Button(activity);
        button.setText(R.string.recording_indicator);
        button.setContentDescription(activity.getString(R.string.stop_recording));
        button.setOnClickListener(ignored -> stop());
        // Non-focusable, so the map keeps input focus; tapping the button stops the recording.
        indicator = new PopupWindow(button, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        indicator.showAtLocation(map, Gravity.TOP | Gravity.END, 0, 0);
    }

    void stop() {
        // Makes repeated calls from errors, listeners and the button harmless; only the first
        // queues save.
        if (stopping) {
            return;
        }
        stopping = true;
        main.removeCallbacks(capture);
        if (indicator != null) {
            indicator.dismiss();
        }
        // save runs on the encoder thread after any PixelCopy callbacks already queued there,
        // which see stopping and return.
        encoder.post(this::save);
    }

    private void prepareOutput() throws IOException {
        // The millisecond timestamp keeps names distinct between quick successive recordings.
        fileName = "SkyChart-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US)
                .format(new Date()) + ".mp4";
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/SkyChart");
            // A pending entry stays hidden from other apps until save clears the flag.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            entry = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (entry == null) {
                throw new IOException("Cannot create video");
            }
            // The recorder writes straight through this descriptor, which save closes after
            // releasing the recorder.
            descriptor = activity.getContentResolver().openFileDescriptor(entry, "rw");
            if (descriptor == null) {
                throw new IOException("Cannot open video");
            }
            recorder.setOutputFile(descriptor.getFileDescriptor());
            return;
        }
        // Before API 29 the video goes to the first app-specific media directory; a null entry
        // there means that storage is unavailable.
        File[] directories = activity.getExternalMediaDirs();
        if (directories.length == 0 || directories[0] == null) {
            throw new IOException("No media directory");
        }
        legacyFile = new File(directories[0], fileName);
        recorder.setOutputFile(legacyFile.getAbsolutePath());
    }

    /**
     * Runs on the encoder thread. usable becomes true only when a started recorder stops cleanly;
     * recorder.stop throws when no valid frames were recorded, which leaves usable false.
     */
    private void save() {
        boolean usable = false;
        try {
            if (started) {
                recorder.stop();
                usable = true;
            }
        } catch (RuntimeException ignored) {
        }
        // Released on every path, including a failed prepare where only some of these objects
        // exist.
        if (surface != null) {
            surface.release();
        }
        if (recorder != null) {
            recorder.release();
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
        try {
            if (entry != null && usable) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the video; usable stays true only if exactly one
                // row changed.
                usable = activity.getContentResolver().update(entry, values, null, null) == 1;
            }
            if (legacyFile != null && usable) {
                // Adds the legacy file to the media index so gallery apps can list it.
                MediaScannerConnection.scanFile(activity, new String[] {legacyFile.getAbsolutePath()},
                        new String[] {"video/mp4"}, null);
            }
        } catch (RuntimeException ignored) {
            usable = false;
        }
        // An unusable recording is removed from MediaStore or disk, so no broken or pending file
        // is left.
        if (!usable) {
            if (entry != null) {
                try {
                    activity.getContentResolver().delete(entry, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            if (legacyFile != null) {
                legacyFile.delete();
            }
        }
        String message = usable ? "Saved " + fileName : "Couldn't save a flight recording.";
        // finished and the toast run on the main thread; message is final, so the lambda can
        // capture it.
        main.post(() -> {
            finished.run();
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        });
        // quitSafely lets messages already queued finish, then ends the looper; a HandlerThread
        // cannot be started again, so each recording needs a new instance.
        thread.quitSafely();
    }
}
