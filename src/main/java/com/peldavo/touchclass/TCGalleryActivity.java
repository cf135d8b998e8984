package com.peldavo.touchclass;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.peldavo.touchclass.item.AttachItem;
import com.peldavo.touchclass.view.image.GalleryAdapter;

import java.util.ArrayList;

/**
 * Picks pictures or a video from the device for an opinion, comment or notice reply.
 * Extras in: "media_type" (0 up to 5 pictures, 5 one picture, 3 one video), "attach_file" (the
 * current ArrayList of AttachItem, pre-selected) and "study_data" (the study kept running while
 * picking). RESULT_OK returns "attach_file" (the chosen items) and "media_type". Single choice
 * returns on the tap; multiple choice returns with the OK button.
 */
public class TCGalleryActivity extends TCStudyCheckActivity implements View.OnClickListener {

    private static final int REQUEST_MEDIA_PERMISSION = 299;

    private GalleryAdapter mAdapter;
    private Cursor mCursor;
    private int mMediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        initIntent();

        Intent intent = getIntent();
        mMediaType = intent.getIntExtra("media_type", 0);

        mAdapter = new GalleryAdapter(this);
        ArrayList<AttachItem> attachList = (ArrayList<AttachItem>) intent.getSerializableExtra("attach_file");
        // A copy, so the caller's own list stays as it was until it takes the result.
        if (attachList != null)
            mAdapter.setSelectedAttachItem(new ArrayList<AttachItem>(attachList));

        initUi();

        String[] permissions = getMediaPermissions();
        if (hasPermission(permissions)) {
            loadMedia();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_MEDIA_PERMISSION);
        }
    }

    private void initUi() {
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(mMediaType == 3 ? R.string.tc_gallery_title_video : R.string.tc_gallery_title_image);

        findViewById(R.id.left_button).setOnClickListener(this);

        // Only multiple choice needs a button to finish; single choice returns on the tap.
        Button okButton = (Button) findViewById(R.id.right_button);
        okButton.setOnClickListener(this);
        okButton.setVisibility(mMediaType == 0 ? View.VISIBLE : View.GONE);

        GridView gridView = (GridView) findViewById(R.id.gallery_grid);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isFileSize shows the size alert itself.
                if (!mAdapter.isFileSize(position))
                    return;

                mAdapter.changeSelection(view, position);
                if (mMediaType != 0) {
                    sendResult();
                }
            }
        });
    }

    /**
     * Android 13 split storage reading into pictures and videos.
     */
    private String[] getMediaPermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[] {mMediaType == 3 ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private boolean hasPermission(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_MEDIA_PERMISSION) {
            // Without access there is nothing to pick from.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadMedia();
            } else {
                finish();
            }
        }
    }

    /**
     * Newest first. The id must be column 0, which GalleryAdapter reads as the row id; pictures
     * also carry their orientation.
     */
    private void loadMedia() {
        Uri uri;
        String[] projection;
        if (mMediaType == 3) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                    MediaStore.Images.ImageColumns.ORIENTATION};
        }

        mCursor = getContentResolver().query(uri, projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        mAdapter.setData(mCursor, mMediaType);
    }

    private void sendResult() {
        Intent data = new Intent();
        data.putExtra("attach_file", mAdapter.getSelectedAttachItem());
        data.putExtra("media_type", mMediaType);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_button) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.right_button) {
            sendResult();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null)
            mCursor.close();
    }
}
