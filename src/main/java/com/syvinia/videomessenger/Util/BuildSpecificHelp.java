/*
 * Chooses device-dependent media settings: it identifies one product by Build.PRODUCT, probes for
 * a front camera through reflection, builds CamcorderProfile values for front and back recording,
 * and rotates thumbnails. Both profile builders start from a platform profile and then let
 * SystemHelper.getCameraProfileKey override each field, with -1 meaning no override; the same keys
 * feed both builders. Rotation angles come from SystemHelper.getRotationCompensation.
 */
package com.syvinia.videomessenger.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BuildSpecificHelp {

  public enum Product {
    EVO_4G, UNKNOWN
  }

  public static Product getProduct() {
    // Case-insensitive match on one product string; every other device is UNKNOWN.
    if (android.os.Build.PRODUCT.equalsIgnoreCase("htc_supersonic")) {
      return Product.EVO_4G;
    } else {
      return Product.UNKNOWN;
    }

  }

  // Looks up the camera API through reflection
  private static boolean gbHasFrontFacingCamera() {

    // Any failure, including a missing class, method or field, falls to the catch and yields false
    // instead of crashing.
    try {

      Class cameraClass = Class.forName( "android.hardware.Camera" );

      Integer gnNumCameras = 0;
      Object cameraInfo = null;
      Field facing = null;

      Method gnc = cameraClass.getMethod( "getNumberOfCameras" );
      // Static method, so the receiver is null; the Integer result sets the loop bound below.
      if ( gnc != null ) gnNumCameras = (Integer) gnc.invoke( null , (Object[]) null );

      Class cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
      if (cameraInfoClass != null)
        cameraInfo = cameraInfoClass.newInstance();
      if (cameraInfo != null)
        facing = cameraInfo.getClass().getField("facing");

      Method gCameraInfo = cameraClass.getMethod("getCameraInfo", int.class, cameraInfoClass);
      // Stops at the first front-facing camera; with zero cameras the loop never runs and false is
      // returned.
      if (gCameraInfo != null && cameraInfoClass != null && facing != null)
        for (int camIdx = 0; camIdx < gnNumCameras; camIdx++) {
          // One CameraInfo object is reused; getCameraInfo overwrites its fields for each index.
          gCameraInfo.invoke(null, camIdx, cameraInfo);
          int facingValue = facing.getInt(cameraInfo);
          if (facingValue == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            RavidLog.d("returning TRUE from gbHasFrontFacingCamera");
            return true;
          }
        }
    } catch (Exception e) {
      RavidLog.e(e.getMessage());
    }

    return false;
  }

  public static CamcorderProfile getFrontCameraProfile(int cameraId, final Context context) {

    // Front recording starts from QUALITY_LOW and is then forced to 320x240 video at 512000 bps
    // with mono AAC audio at 64000 bps and 44100 Hz, before any overrides.
    CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
    profile.videoFrameWidth = 320;
    profile.videoFrameHeight = 240;
    profile.videoBitRate = 512000;
    profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
    profile.audioChannels = 1;
    profile.audioBitRate = 64000;
    profile.audioSampleRate = 44100;

    // Each key is looked up twice, once to test for -1 and once to read it; a BC_VIDEO_FRAME_WIDTH
    // of 480 replaces the 320 set above.
    if (SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_WIDTH") != -1)
      profile.videoFrameWidth = SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_WIDTH");

    if (SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_HEIGHT") != -1)
      profile.videoFrameHeight = SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_HEIGHT");

    if (SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_RATE") != -1)
      profile.videoFrameRate = SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_RATE");

    if (SystemHelper.getCameraProfileKey("BC_VIDEO_BIT_RATE") != -1)
      profile.videoBitRate = SystemHelper.getCameraProfileKey("BC_VIDEO_BIT_RATE");

    if (SystemHelper.getCameraProfileKey("BC_AUDIO_CODEC") != -1)
      profile.audioCodec = SystemHelper.getCameraProfileKey("BC_AUDIO_CODEC");

    if (SystemHelper.getCameraProfileKey("BC_AUDIO_CHANNELS") != -1)
      profile.audioChannels = SystemHelper.getCameraProfileKey("BC_AUDIO_CHANNELS");

    if (SystemHelper.getCameraProfileKey("BC_AUDIO_BIT_RATE") != -1)
      profile.audioBitRate = SystemHelper.getCameraProfileKey("BC_AUDIO_BIT_RATE");

    if (SystemHelper.getCameraProfileKey("BC_AUDIO_SAMPLE_RATE") != -1)
      profile.audioSampleRate = SystemHelper.getCameraProfileKey("BC_AUDIO_SAMPLE_RATE");


    return profile;
  }

  public static CamcorderProfile getBackCameraProfile(int cameraId, final Context context) {

    // Back recording keeps the device's QUALITY_HIGH values unless a key overrides them; the keys
    // are the same ones the front profile reads, so one override changes both.
    CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);

    if (SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_WIDTH") != -1)
      profile.videoFrameWidth = SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_WIDTH");

    if (SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_HEIGHT") != -1)
      profile.videoFrameHeight = SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_HEIGHT");

    if (SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_RATE") != -1)
      profile.videoFrameRate = SystemHelper.getCameraProfileKey("BC_VIDEO_FRAME_RATE");

    if (SystemHelper.getCameraProfileKey("BC_VIDEO_BIT_RATE") != -1)
      profile.videoBitRate = SystemHelper.getCameraProfileKey("BC_VIDEO_BIT_RATE");

    if (SystemHelper.getCameraProfileKey("BC_AUDIO_CODEC") != -1)
      profile.audioCodec = SystemHelper.getCameraProfileKey("BC_AUDIO_CODEC");

    if (SystemHelper.getCameraProfileKey("BC_AUDIO_CHANNELS") != -1)
      profile.audioChannels = SystemHelper.getCameraProfileKey("BC_AUDIO_CHANNELS");

    if (SystemHelper.getCameraProfileKey("BC_AUDIO_BIT_RATE") != -1)
      profile.audioBitRate = SystemHelper.getCameraProfileKey("BC_AUDIO_BIT_RATE");

    if (SystemHelper.getCameraProfileKey("BC_AUDIO_SAMPLE_RATE") != -1)
      profile.audioSampleRate = SystemHelper.getCameraProfileKey("BC_AUDIO_SAMPLE_RATE");


    return profile;
  }

  public static Bitmap thumbnailRotationCompensation(Bitmap thumbAsBitmap, Context context, String camera, String userOrientationSetting) {
    Matrix matrix = new Matrix();
    int rotation = SystemHelper.getRotationCompensation(camera, userOrientationSetting);
    // At 0 degrees the input bitmap itself is returned; otherwise a new, filtered bitmap is
    // created and the input is left as it is, and for 90 or 270 the width and height swap.
    if ( rotation != 0) {
      matrix.setRotate(rotation);
      thumbAsBitmap = Bitmap.createBitmap(thumbAsBitmap, 0, 0, thumbAsBitmap.getWidth(), thumbAsBitmap.getHeight(), matrix, true);
    }
    return thumbAsBitmap;
  }


}
