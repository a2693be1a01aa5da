package com.evbelia.btnotes.common.picpicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes a picture with the camera or picks one from the gallery. The activity hands its
 * onActivityResult on here, and the result goes to the listener: the camera's file as a file
 * uri (it is already in the app's pictures folder), the gallery's uri as it comes.
 */
public class PicPicker {
    public static final int REQUEST_CAMERA = 7001;
    public static final int REQUEST_GALLERY = 7002;

    private final Activity activity;
    private final PicResultListener listener;
    private File photoFile;

    public PicPicker(Activity activity, PicResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void camera() {
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "BTNotes");
        dir.mkdirs();
        try {
            // Named as the editor names the pictures it copies, so images sort in the order taken.
            photoFile = File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", dir);
        } catch (IOException e) {
            return;
        }
        // The camera app writes into the file through the provider declared in the manifest.
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void gallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) return;
        Uri uri = null;
        if (resultCode == Activity.RESULT_OK) {
            uri = requestCode == REQUEST_CAMERA ? Uri.fromFile(photoFile) : data.getData();
        } else if (requestCode == REQUEST_CAMERA) {
            photoFile.delete();
        }
        listener.onPictureResult(uri);
    }
}
