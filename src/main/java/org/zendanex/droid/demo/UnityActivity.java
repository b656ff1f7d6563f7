/*
 * Unity-hosting activity that, on creation, asks for camera, audio and storage permissions and
 * loads three native libraries. It then enables debug logging and initializes the client and
 * player manager. Activity results for album picks and crops are only logged. Album results are
 * kept here and every other request code is passed to Unity's activity.
 */
package org.zendanex.droid.demo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayerActivity;

import org.zendanex.droid.Logger;
import org.zendanex.droid.ZendanexClient;

public class UnityActivity extends UnityPlayerActivity {
    private static final String TAG = "UnityActivity";

    private static final int REQUEST_CODE_SETTING = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The request is asynchronous; setup below continues without waiting for the user's
        // answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO
                , Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                ALBUM_REQUEST_CODE);

        // Loaded after super.onCreate and before the client and player manager are initialized.
        System.loadLibrary("ivchat-lib");
        System.loadLibrary("NativeCameraPlugin");
        System.loadLibrary("yuvutil");

        Logger.setLogLevel(Logger.LogLevel.LOG_DEBUG);
        Logger.setDefaultHandler();

        ZendanexClient.initialize(getApplicationContext());
        Logger.d(TAG, "onCreate===nativeInitStrat");


        //初始化播放管理
        PlayerManager.getManager().init(getApplicationContext());


    }


    /**
     * Same value as REQUEST_CODE_SETTING, so a result under either code takes the album branch.
     */
    private static final int ALBUM_REQUEST_CODE = 1;
    private static final int CAMERA_REQUEST_CODE = 2;
    private static final int CROP_REQUEST_CODE = 3;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            //调用系统相册图片
            case ALBUM_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Assumes data is present whenever the result is RESULT_OK.
                    Uri uri = data.getData();
                    Logger.d(TAG, "图片地址" + uri);
                }
                break;
            //调用相机-拍照
            case CAMERA_REQUEST_CODE:
                break;
            case CROP_REQUEST_CODE:
                //从bundle取数据
                Bundle bundle = data != null ? data.getExtras() : null;
                if (bundle != null) {
                    Logger.d(TAG, "截完图之后");

                }
                break;
        }

        // Only album results stop here; camera, crop and unknown codes still reach the Unity
        // activity.
        if (requestCode == ALBUM_REQUEST_CODE) {
            Logger.d(TAG, "request config done");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //调用系统相册-选择图片
    private void getPicFromAlbm() {
        // The type set on the next line narrows the picker to images.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, ALBUM_REQUEST_CODE);
    }
}
