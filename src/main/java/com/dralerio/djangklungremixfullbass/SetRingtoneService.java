/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type. setSound picks the public folder and file name, and copy writes the
 * bytes there. setSound then registers the file in MediaStore and makes it the system default for
 * that type. Any exception on the way becomes an ERROR broadcast carrying its message, so each
 * non-null intent produces exactly one local broadcast.
 */
package com.dralerio.djangklungremixfullbass;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an item (bundled asset or remote file) into the public Ringtones, Notifications or Alarms
 * folder, registers it in MediaStore and makes it the default sound of that type. Broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.djangklungremixfullbass.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; an unsupported value reaches setSound's default branch
        // and ends as an ERROR broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR);
            // String.valueOf turns a null message into "null", so the extra is always present.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null) {
            throw new IOException("No item");
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false when the folder already exists, so isDirectory is checked first to
        // avoid failing on an existing folder.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The file keeps the item's own name: the last path segment of its uri, without a query.
        String name = item.uri.replaceFirst("[?#].*$", "");
        // Example: uri "songs/b.mp3?x=1#t" becomes "songs/b.mp3", then "b.mp3". A uri ending in
        // '/' leaves "", so the title names the file instead.
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = item.title;
        }
        // FileOutputStream overwrites any file already there with this name.
        File file = new File(dir, name);
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        // Uri.encode escapes spaces and other characters that make getFileExtensionFromUrl return
        // "". For example, "my song.MP3" encodes to "my%20song.MP3", giving "MP3", which is
        // lowercased to "mp3" and maps to "audio/mpeg".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The content table is chosen from the file path; when no table matches, the external
        // audio table is used.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // A file set before is registered again rather than twice.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A null uri means the row was not stored, and there would be nothing to set as the
        // default.
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        // type has already passed the switch, so it is always one of the three types and matches
        // the folder the file was written to.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** Copies an asset under folder (when there is one) or downloads a remote uri into file. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // getResponseCode sends the request; any code but 200 stops here before a file is
            // created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        // The nested finally blocks close the output before the input. The input and connection
        // are released even when the file cannot be opened or a read fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 only at the end of the stream, and it may fill only part of the
                // buffer, so exactly n bytes are written each time.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
