/*
 * Lets a home-screen widget pick a gallery image: the activity asks for read access to external
 * storage, opens the system picker, copies the chosen file into app storage and broadcasts the
 * copy's path to ExpenseAppWidgetProvider. Control runs from onCreate through
 * checkStoragePermission to openGallery, either at once or after onRequestPermissionsResult
 * reports a grant. onActivityResult then turns the picked Uri into a file path, copies it with
 * copyFile and hands the result to sendResultToWidget, which broadcasts and closes the activity. A
 * cancelled pick, a missing path or a failed copy each report a null path in the same broadcast.
 */
package com.valvotix;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valvotix.location.R;
import com.valvotix.visioncomponent.Widget.ExpenseAppWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import timber.log.Timber;

public class ImageChooserActivity extends AppCompatActivity {

    /**
     * Tags the permission request so onRequestPermissionsResult handles only its own answer.
     */
    private int permissionRequestCode = 1;

    private Intent pendingIntent;

    private void checkStoragePermission() {
        // Check if permission is already given
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            openGallery();
        } else {
            requestStoragePermission();
        }
    }

    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // 9002 is the request code onActivityResult checks to know the result came from this
        // picker.
        startActivityForResult(photoPickerIntent, 9002);

    }

    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            new AlertDialog.Builder(this)
                    .setTitle("Permission needed")
                    .setMessage("This permission is required to pick image from gallery")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ImageChooserActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog: no request is made, so no permission
                            // result arrives and the gallery stays closed.
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }

    public void sendResultToWidget(String imagePath) {
        if (imagePath != null) {
            // Sent explicitly to the provider class, so only that receiver gets the broadcast.
            Intent refreshIntent = new Intent(ImageChooserActivity.this, ExpenseAppWidgetProvider.class);
            // The key is this literal string, so the provider must read it by the same text; the
            // widget id comes from the launching intent, or 0 if it has none.
            refreshIntent.putExtra("AppWidgetManager.EXTRA_APPWIDGET_ID", getIntent().getIntExtra("appWidgetId", 0));
            refreshIntent.putExtra("images", imagePath);
            refreshIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM", R.id.btnEnterExpenseEight);
            refreshIntent.setAction("com.example.android.stackwidget.IMAGE_CHOOSER");
            sendBroadcast(refreshIntent);

            finish();                   // close activity after sending intent
            // moveTaskToBack then puts the whole task behind others, so no other screen of this
            // task comes to the front.
            moveTaskToBack(true);
        } else {
            // Same broadcast as above, but with a null path and widget id 0 in place of the
            // launching intent's id.
            Intent refreshIntent = new Intent(ImageChooserActivity.this, ExpenseAppWidgetProvider.class);
            refreshIntent.putExtra("AppWidgetManager.EXTRA_APPWIDGET_ID", 0);
            refreshIntent.putExtra("images", imagePath);
            refreshIntent.putExtra("com.example.android.stackwidget.EXTRA_ITEM", R.id.btnEnterExpenseEight);
            refreshIntent.setAction("com.example.android.stackwidget.IMAGE_CHOOSER");


            sendBroadcast(refreshIntent);
            finish();
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String picturePath;
        if (requestCode == 9002 && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePath = {MediaStore.Images.Media.DATA};
            Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
            // A provider that keeps no file path (no cursor, no row or no DATA column) reports null.
            picturePath = null;
            if (c != null) {
                int columnIndex = c.getColumnIndex(filePath[0]);
                if (c.moveToFirst() && columnIndex >= 0)
                    picturePath = c.getString(columnIndex);
                c.close();
            }
            if (picturePath == null) {
                sendResultToWidget(null);
                return;
            }

            // For "/storage/pics/cat.jpg", lastIndexOf finds the last slash and fileName is
            // "/cat.jpg" with the slash kept; "ExpenseWallet/" plus "/cat.jpg" gives a doubled
            // slash that File collapses, so dest is ExpenseWallet/cat.jpg under getFilesDir().
            String fileName = picturePath.substring(picturePath.lastIndexOf("/"));
            File dest = new File(this.getFilesDir(), "ExpenseWallet/" + fileName);
            String copyPath = dest.getPath();
            Timber.d("s: " + copyPath);

            // A failed copy is logged and reports null, as no copy stands at copyPath.
            try {
                // An earlier copy with the same file name is overwritten, since copyFile writes
                // over an existing file.
                copyFile(new File(picturePath), dest);

            } catch (IOException e) {
                e.printStackTrace();
                copyPath = null;
            }

            Timber.d("picturePath: " + picturePath);
            // Reports the copy's path in app storage, not the picked file's path.
            sendResultToWidget(copyPath);
        } else {
            sendResultToWidget(null);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_chooser);
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));

        // Starts the permission check as soon as the screen is created, so each launch,
        // re-creation included, goes straight toward the picker.
        checkStoragePermission();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty grantResults, which arrives when the request is interrupted, falls into the
        // denied branch.
        if (requestCode == permissionRequestCode) {
            // Received permission result for pick image from gallery permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start pick image.
                openGallery();
            } else {
                // On denial only a toast shows; the activity stays open and no broadcast is sent.
                Toast.makeText(this, "Permission DENIED", Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d(" in onResume");
        // getStringExtra gives null here when the launching intent lacks EXTRA_ITEM or holds it as
        // a non-string.
        Timber.d(": " + getIntent().getStringExtra("com.example.android.stackwidget.EXTRA_ITEM"));

        if (pendingIntent != null) {

            if (pendingIntent.hasExtra("com.example.android.stackwidget.EXTRA_ITEM")) {
                Timber.d("getting clicked......>>>>>>>");
            }
        }


    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // Missing parent folders and an empty destination are created before any stream opens; if
        // the source then cannot be opened, that empty file stays and the IOException reaches the
        // caller.
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            // Opening a FileOutputStream truncates the destination, so an older, longer file
            // leaves no trailing bytes.
            destination = new FileOutputStream(destFile).getChannel();
            // Copies source.size() bytes into the destination starting at position 0.
            destination.transferFrom(source, 0, source.size());
        } finally {
            // Each channel is closed if it was opened, even when the copy throws; closing a
            // channel also closes its stream.
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
}
