/*
 * Runs each intent on the IntentService worker thread. It reads the item, folder and sound-type
 * extras, fetches the audio into the cache directory, publishes it through the media store and
 * makes it the default for that type. The outcome is sent only as a local broadcast whose action
 * ends in RINGTONE_SET or ERROR, so callers learn the result by listening for it. The helper copy
 * closes both of its streams after every transfer, including those opened on the media store.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The screens have already
 * checked the storage, the track kind, the device and the permissions. The audio is copied into
 * the public Ringtones, Notifications or Alarms folder, added to the media store and made the
 * default sound of its type.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER");
        // Without the type extra the sound becomes the ringtone. Any value other than notification
        // or alarm is also stored in the Ringtones folder.
        int type = intent.getIntExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // result stays ERROR unless every step up to setActualDefaultRingtoneUri completes,
        // because it is replaced only at the end of the try block.
        String result = "ERROR";
        try {
            // The last path segment names both the cache file and the published file; for example,
            // a uri ending in /songs/tune.mp3 gives tune.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The audio is first fetched into a file of its own: a bundled asset or a download.
            File audio = new File(getCacheDir(), name);
            if (item.isAsset()) {
                // A non-empty folder is prefixed to the asset path, so folder music with uri
                // tune.mp3 opens music/tune.mp3.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                copy(getAssets().open(path), new FileOutputStream(audio));
            } else {
                // Any other item is downloaded from item.uri into the same cache file.
                HttpDownloads.download(
                        HttpDownloads.openConnection(item.uri, "audio/*", null, 30000, 60000), audio, null);
            }

            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // The MIME type is derived from the name's file extension; an extension MimeTypeMap
            // does not know yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For each of the three known types, exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            // From Android Q on, the row is placed by RELATIVE_PATH and the file is written
            // through the content resolver. Earlier versions write into the public folder directly
            // and record its absolute path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("Unable to add " + name + " to the media store.");
                // The row is inserted first, then its output stream receives the cached audio.
                copy(new FileInputStream(audio), getContentResolver().openOutputStream(uri));
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The mkdirs result is not checked; if the folder is missing, the FileOutputStream
                // below throws instead.
                target.getParentFile().mkdirs();
                copy(new FileInputStream(audio), new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null)
                    throw new IOException("Unable to add " + name + " to the media store.");
            }
            // The cached copy is deleted only on success, because an exception jumps past this
            // line.
            audio.delete();

            // uri is the new media store row, which becomes the default sound for type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }

        // The action is the class prefix plus RINGTONE_SET or ERROR, sent in the default category
        // through LocalBroadcastManager, so only receivers in this process see it.
        Intent broadcast = new Intent("com.gardario.Music70s.radio.SetRingtoneService." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0)
                out.write(buffer, 0, n);
        } finally {
            // Both streams are closed in finally, even when a read or write fails.
            in.close();
            out.close();
        }
    }
}
