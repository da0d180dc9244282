package com.quanovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.luck.picture.lib.R;
import com.luck.picture.lib.utils.DoubleUtils;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uts.sdk.modules.fzMediaSelcet.RHFselcetByJs;

/**
 * Plays the host's part for the picker module (uts.sdk.modules.fzMediaSelcet) under Robolectric:
 * the uni-app host (a current activity, the JS callback, the user's taps) and Android's media store
 * (a few real image files, indexed in a SQLite table served under the "media" authority).
 */
public final class PickerHost {

    /**
     * Static helpers only; never instantiated.
     */
    private PickerHost() {
    }

    /**
     * Opens the gallery through RHFselcetByJs.getPictureByJs(options, callback), waits until it
     * shows the images, ticks the first {@code count} of them, confirms, and returns what the
     * module passed to the callback: {mediaArray: [...]}. Call it from a Robolectric test.
     */
    public static UTSJSONObject pick(UTSJSONObject options, int count) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the picker never has to ask the user for permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        File camera = new File(Files.createTempDirectory("picker").toFile(), "Camera");
        camera.mkdirs();
        // deleteOnExit deletes in reverse order of registration: the images registered later go
        // first, then Camera, then the temp directory.
        camera.getParentFile().deleteOnExit();
        camera.deleteOnExit();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) {
            // Writes IMG_0001.png, IMG_0002.png and IMG_0003.jpg, so both MIME types appear; each
            // image gets its own seed.
            File image = writeImage(new File(camera, "IMG_000" + i + (i == 3 ? ".jpg" : ".png")), 160, 120, i);
            // Ages of 1, 2 and 3 minutes fix the date order: IMG_0001 is the newest.
            image.setLastModified(now - i * 60_000L);
            store.addImage(image);
        }

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.setUniActivity(host);
        List<UTSJSONObject> results = new ArrayList<>();
        // The picker drops a call that comes within 600 ms of the last one on its uptime clock
        // (DoubleUtils.isFastDoubleClick). Robolectric restarts the clock at 100 ms in every test
        // while the library keeps its last time, so wait until a call would count, as a device would.
        while (DoubleUtils.isFastDoubleClick()) {
            userPause();
        }
        // One more pause, so the call lands a full second after the window has cleared.
        userPause();
        RHFselcetByJs.Companion.getPictureByJs(options, new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // Only the first argument is kept; pick returns the first result collected.
                results.add((UTSJSONObject) args[0]);
                return null;
            }
        });

        // getNextStartedActivity consumes the intent, so it can be read only once.
        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null) {
            throw new IllegalStateException("the picker started no activity");
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the gallery through create, start and resume.
        Activity gallery = Robolectric.buildActivity(type, intent).setup().get();

        List<View> items = new ArrayList<>();
        // Up to 200 rounds of idle() while the loaders fill the grid. Only children that contain a
        // check mark count as items.
        for (int i = 0; i < 200 && items.size() < count; i++) {
            idle();
            // Cleared every round, so items always reflects the grid as it is now.
            items.clear();
            ViewGroup grid = gallery.findViewById(R.id.recycler);
            for (int c = 0; grid != null && c < grid.getChildCount(); c++) {
                if (grid.getChildAt(c).findViewById(R.id.btnCheck) != null) {
                    items.add(grid.getChildAt(c));
                }
            }
        }
        // Only three images are written, so a count above 3 always fails here.
        if (items.size() < count) {
            throw new IllegalStateException("the gallery shows " + items.size() + " items, " + count + " wanted");
        }
        for (View item : items.subList(0, count)) {
            // A pause before every tap keeps isFastDoubleClick from dropping it.
            userPause();
            // tick the item's check mark; single choice hides it and takes a tap on the item
            View check = item.findViewById(R.id.btnCheck);
            (check.isShown() ? check : item).performClick();
        }
        userPause();
        if (results.isEmpty()) {
            // single choice returns on the tick itself (isDirectReturnSingle); else confirm
            gallery.findViewById(R.id.ps_complete_select).performClick();
        }
        // Up to 100 more rounds for the callback to arrive.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            idle();
        }
        if (results.isEmpty()) {
            throw new IllegalStateException("the picker never called back");
        }
        return results.get(0);
    }

    /** Lets the main looper run what the loader's background threads posted to it. */
    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        // 20 ms of real time for background threads, then 100 ms of looper time to run what they
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A user's second between taps: the main looper runs, the clock moves on. */
    private static void userPause() {
        // One second is more than the picker's 600 ms double-click window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Writes a small noisy image (PNG or JPEG by its name) of the given size. */
    private static File writeImage(File file, int width, int height, int seed) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red follows x, green follows y, and blue is random in 64..127. Different seeds
                // give different pixels and file sizes.
                image.setRGB(x, y, new Color(x * 255 / width, y * 255 / height, 64 + random.nextInt(64)).getRGB());
            }
        }
        // Any name not ending in ".png" is written as JPEG.
        ImageIO.write(image, file.getName().endsWith(".png") ? "png" : "jpeg", file);
        file.deleteOnExit();
        return file;
    }

    /**
     * Android's media store, as the picker's loaders see it: one "files" table that their
     * selection, sort order and limit are run against as SQL, and file access by item uri.
     */
    public static final class MediaStoreStandIn extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database: its rows last only as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                    + " media_type INTEGER, width INTEGER, height INTEGER, duration INTEGER, _size INTEGER,"
                    + " bucket_id INTEGER, bucket_display_name TEXT, _display_name TEXT, date_added INTEGER,"
                    + " date_modified INTEGER, orientation INTEGER)");
            return true;
        }

        /**
         * Only image rows are added. media_type 1 is what select filters on for images uris.
         */
        void addImage(File file) throws Exception {
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("mime_type", file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
            row.put("media_type", 1);
            BufferedImage image = ImageIO.read(file);
            row.put("width", image.getWidth());
            row.put("height", image.getHeight());
            row.put("duration", 0);
            row.put("_size", file.length());
            // The bucket id hashes the lowercased parent path, so all three images share one
            // album.
            row.put("bucket_id", file.getParentFile().getAbsolutePath().toLowerCase().hashCode());
            row.put("bucket_display_name", file.getParentFile().getName());
            row.put("_display_name", file.getName());
            // date_added and date_modified are stored in seconds; lastModified is in milliseconds.
            row.put("date_added", file.lastModified() / 1000);
            row.put("date_modified", file.lastModified() / 1000);
            row.put("orientation", 0);
            // insert returns the new rowid, which is _id and which the item uri below uses.
            long id = db.insert("files", null, row);
            // Glide reads thumbnails with openInputStream; a stream straight from the file spares
            // the ParcelFileDescriptor that Robolectric cannot close on JDK 17 without
            // --add-opens java.base/java.io.
            Uri item = Uri.parse("content://media/external/images/media/" + id);
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(item, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            // With no Bundle, the query runs without a selection or sort order.
            if (args == null) {
                return query(uri, projection, null, null, null);
            }
            String sort = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
            String limit = args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT);
            // Sort order and limit are appended to the SQL as given.
            return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                    args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                    (sort == null ? "" : " ORDER BY " + sort) + (limit == null ? "" : " LIMIT " + limit));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return select(uri, projection, selection, selectionArgs, sortOrder == null ? "" : " ORDER BY " + sortOrder);
        }

        /** Runs the query on what the uri names: external/file[/id] or external/{images,audio,video}/media[/id]. */
        private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs, String tail) {
            List<String> path = uri.getPathSegments();
            String kind = path.size() >= 2 ? path.get(1) : "";
            int idAt = 3;
            // "1" is an always-true WHERE that the ANDs below can extend. The selection is wrapped
            // in parentheses so an OR inside it doesn't bind with those ANDs.
            String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
            if (kind.equals("file")) {
                idAt = 2;
            } else if (path.size() >= 3 && path.get(2).equals("media") && kind.matches("images|audio|video")) {
                where += " AND media_type=" + (kind.equals("images") ? 1 : kind.equals("audio") ? 2 : 3);
            } else {
                // Any other uri gets no cursor.
                return null;
            }
            // A mutable copy, so the id can be appended last. Its ? also comes last in the SQL, so
            // the order of the arguments matches.
            List<String> args = new ArrayList<>(selectionArgs == null ? List.of() : List.of(selectionArgs));
            if (path.size() > idAt) {
                where += " AND _id=?";
                args.add(path.get(idAt));
            }
            // A null projection selects every column.
            String columns = projection == null ? "*" : String.join(", ", projection);
            return db.rawQuery("SELECT " + columns + " FROM files WHERE " + where + tail, args.toArray(new String[0]));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        // the picker only reads the media store
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
