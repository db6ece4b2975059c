/*
 * Checks the photo taken at a card check: it is written to a file, its path is stored on the card
 * record and it is uploaded to the cloud. There are three ways in: the camera takes the photo
 * automatically during a tap, the photo comes back as a result from the camera screen, or a photo
 * left unsent by an earlier run goes out at start-up. Every path ends in uploadOf, which waits
 * until the cloud has received the upload and then until the record no longer counts as unsent, so
 * the order of assertions matches the order in which the work finishes.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.view.View;

import com.velderex.cloud.gps.obj.CardRecord;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import cloudstub.CloudStandIn;

/** Job 8: the photo of a card check, taken by the running camera or from the camera screen, and its upload. */
public class PhotoUploadTest extends DeviceTestSupport {

	/** Waits for the stand-in to receive the record's photo, then for the record's send flag. */
	private CloudStandIn.Upload uploadOf(int idx) throws Exception {
		// A one-element array lets the lambda record the match, because captured locals must be
		// effectively final. Each poll rescans all uploads, and the last match wins.
		CloudStandIn.Upload[] found = new CloudStandIn.Upload[1];
		idleUntil("the photo of record " + idx, () -> {
			for (CloudStandIn.Upload u : cloud.getUploads())
				if (u.fields.optInt("idx") == idx) found[0] = u;
			return found[0] != null;
		});
		idleUntil("the send flag of record " + idx, () -> {
			// After the upload the record must drop out of getNotSendImage(1); until then the wait
			// keeps polling.
			for (CardRecord r : app.getRecordDao().getNotSendImage(1))
				if (r.getIdx() == idx) return false;
			return true;
		});
		return found[0];
	}

	private static void assertFields(JSONObject f, int userId, int cardNo, int idx) throws Exception {
		// 1001 is the device serial used throughout these tests.
		assertEquals(1001, f.getInt("serialNo"));
		assertEquals(userId, f.getInt("userId"));
		assertEquals(cardNo, f.getInt("cardNo"));
		assertEquals(idx, f.getInt("idx"));
	}

	@Test
	public void theRunningCameraPhotographsACardCheckAndUploadsIt() throws Exception {
		inService(1);
		// With the camera enabled and a front camera present, the tap itself takes the photo. The
		// shadow camera delivers the JPEG, and the stored file's size must equal the uploaded byte
		// count. The manual camera button stays disabled in this mode.
		app.getProps().setCameraEnable(true);
		addCamera(CameraInfo.CAMERA_FACING_FRONT);
		MainActivity main = main();
		surfaceCreated(main);
		tap(1000002);

		CardRecord record = app.getRecordDao().getRecord(0);
		assertEquals(1000002, record.getCardNo());
		assertTrue(record.getImage(), new File(record.getImage()).isFile());
		CloudStandIn.Upload upload = uploadOf(record.getIdx());
		assertFields(upload.fields, 2, 1000002, record.getIdx());
		assertEquals(new File(record.getImage()).length(), upload.data.length);
		assertFalse(main.findViewById(R.id.button_camera).isEnabled());
	}

	@Test
	public void theCameraButtonTakesAPhotoOnItsOwnScreen() throws Exception {
		inService(1);
		// The camera is not enabled in the properties here, so after a tap the manual camera
		// button is enabled.
		addCamera(CameraInfo.CAMERA_FACING_BACK);
		MainActivity main = main();
		tap(1000003);
		CardRecord record = app.getRecordDao().getRecord(0);
		View button = main.findViewById(R.id.button_camera);
		assertTrue(button.isEnabled());

		button.performClick();
		// The click starts CameraActivity for a result. The test builds that activity from the
		// same intent, captures and saves, and then hands its result back to the main screen by
		// hand.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		surfaceCreated(camera);
		camera.findViewById(R.id.camera_photo).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.image_preview).getVisibility());
		camera.findViewById(R.id.camera_save).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Intent result = shadowOf(camera).getResultIntent();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();

		// Receiving the result stores the returned file name as the record's image path.
		assertEquals(result.getStringExtra("fileName"), app.getRecordDao().getRecord(record.getIdx()).getImage());
		Bitmap photo = BitmapFactory.decodeFile(result.getStringExtra("fileName"));
		assertEquals(12, photo.getWidth()); // the camera's 16x12 picture, turned upright
		assertEquals(16, photo.getHeight());
		assertFields(uploadOf(record.getIdx()).fields, 3, 1000003, record.getIdx());
	}

	@Test
	public void photosNotSentLastTimeAreSentAtStart() throws Exception {
		app.initService(); // the store as the last run left it: a record whose photo did not go out
		File photo = File.createTempFile("photo", ".jpg");
		photo.deleteOnExit();
		// The test checks only the upload's fields, so this short file serves as the photo.
		java.nio.file.Files.write(photo.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		CardRecord record = app.getRecordDao().addRecord(1000004, new Date(), 4, 16, 1, 1, 0, 0, 7, 102, 0);
		app.getRecordDao().updateRecordImage(record.getIdx(), photo.getPath());

		// Bringing the cloud up and running initData sends the leftover photo of the record added
		// before.
		startCloud();
		assertEquals(0, app.initData());
		assertFields(uploadOf(record.getIdx()).fields, 4, 1000004, record.getIdx());
	}
}
