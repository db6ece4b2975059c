/*
 * Replaces two pieces of platform behaviour for tests. GPS status listener calls on the location
 * manager succeed without doing anything. A camera capture builds a small JPEG on the spot and
 * hands it to the JPEG callback. The two shadows share no state, and each is bound to its
 * framework class by its @Implements annotation.
 */
package com.velderex.cloud.gps;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;

/** The device's part that Robolectric's own shadows leave out (registered in robolectric.properties). */
public class HostShadows {

	/** A device accepts and removes GpsStatus listeners from an app of target 22; Robolectric refuses them above API 30. */
	@Implements(LocationManager.class)
	public static class GpsLocationManager extends ShadowLocationManager {
		/**
		 * Reporting true tells the caller that registration succeeded, but the listener is never
		 * stored, so it never receives status events.
		 */
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	/** The camera hardware: a capture delivers a real JPEG to the callbacks. */
	@Implements(Camera.class)
	public static class CameraDevice extends ShadowCamera {
		/**
		 * The framework Camera this shadow is attached to; it is passed back as the camera
		 * argument of the JPEG callback.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// Delegates with no postview callback, so both overloads produce the same picture.
			takePicture(shutter, raw, null, jpeg);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
			// Each capture compresses a new blank 16x12 ARGB bitmap at quality 90. Only the JPEG
			// callback is invoked, synchronously on the calling thread; the shutter, raw and
			// postview callbacks are ignored.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			if (jpeg != null) {
				jpeg.onPictureTaken(out.toByteArray(), camera);
			}
		}
	}
}
