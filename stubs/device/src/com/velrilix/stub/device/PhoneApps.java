// Stand-in for the phone's other apps under Robolectric: camera, gallery and crop, and the media provider they share.
package com.velrilix.stub.device;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The apps ActivityRegister asks for a picture, and how each answers with an image file. */
public class PhoneApps {

    /** A request to another app, waiting for {@link Host#reply}. */
    public static class Request {
        public final Intent intent;
        public final Activity from;
        public final int requestCode;

        Request(Intent intent, Activity from, int requestCode) {
            this.intent = intent;
            this.from = from;
            this.requestCode = requestCode;
        }

        /** camera, gallery, crop, or the action of another request. */
        public String app() {
            String a = intent.getAction();
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(a)) return "camera";
            if (Intent.ACTION_PICK.equals(a) || Intent.ACTION_GET_CONTENT.equals(a)) return "gallery";
            if ("com.android.camera.action.CROP".equals(a)) return "crop";
            return String.valueOf(a);
        }
    }

    /** The media provider: content://media/external/images/media/N <-> a file path. */
    public static class MediaStand extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        static Uri add(String path) {
            paths.add(path);
            return Uri.parse("content://media/external/images/media/" + (paths.size() - 1));
        }

        static String path(Uri uri) {
            return "content".equals(uri.getScheme()) ? paths.get(Integer.parseInt(uri.getLastPathSegment())) : uri.getPath();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] cols = projection != null ? projection : new String[]{MediaStore.Images.Media.DATA};
            MatrixCursor c = new MatrixCursor(cols);
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                // Only the file path column gets a value, taken from the id list or the URI path;
                // every other requested column is null, and selection and sort order are ignored,
                // unlike the real media provider.
                row[i] = cols[i].equals(MediaStore.Images.Media.DATA) ? path(uri) : null;
            }
            c.addRow(row);
            return c;
        }
        /**
         * Every URI gets the same wildcard type in this stub, while the real media provider
         * reports the item's concrete MIME type.
         */
        @Override public String getType(Uri uri) { return "image/*"; }
        /**
         * Inserts, deletes and updates change nothing here: insert gives null and the others 0,
         * where the real media provider stores and changes rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Installs the camera and gallery apps, the media provider and the Pictures folder. */
    static void install(Application app) {
        installApp(app, "com.android.camera", new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        installApp(app, "com.android.gallery", new Intent(Intent.ACTION_PICK).setType("image/*"));
        installApp(app, "com.android.gallery", new Intent("com.android.camera.action.CROP"));
        Robolectric.buildContentProvider(MediaStand.class).create(MediaStore.AUTHORITY);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    private static void installApp(Application app, String pkg, Intent intent) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    /**
     * The result data of the app answering with image: the camera writes it to EXTRA_OUTPUT, the
     * gallery hands back its media URI, the crop app returns it scaled to outputX x outputY as "data"
     * (image null: it crops the picture it was given).
     */
    static Intent answer(Request r, File image) throws IOException {
        String app = r.app();
        if (image == null && !app.equals("crop")) throw new IOException("the " + app + " needs an image FILE");
        Intent data = new Intent();
        if (app.equals("camera")) {
            Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (out == null) {
                // Without EXTRA_OUTPUT this stub hands back the whole decoded file as the "data"
                // bitmap, where Android's camera intent returns only a small thumbnail there.
                data.putExtra("data", BitmapFactory.decodeFile(image.getPath()));
                return data;
            }
            Files.copy(image.toPath(), new File(MediaStand.path(out)).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } else if (app.equals("gallery")) {
            data.setData(MediaStand.add(image.getAbsolutePath()));
        } else if (app.equals("crop")) {
            File src = image != null ? image : new File(MediaStand.path(r.intent.getData()));
            Bitmap b = BitmapFactory.decodeFile(src.getPath());
            if (b == null) throw new IOException("not an image: " + src);
            int w = r.intent.getIntExtra("outputX", b.getWidth()), h = r.intent.getIntExtra("outputY", b.getHeight());
            data.putExtra("data", Bitmap.createScaledBitmap(b, w, h, true));
        } else {
            data.setData(Uri.fromFile(image));
        }
        return data;
    }
}
