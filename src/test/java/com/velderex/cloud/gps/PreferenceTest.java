/*
 * Opens PreferenceActivity and checks two things: each widget writes its choice straight to
 * BusProperties or the app, and values stored beforehand are shown when the screen opens. Some
 * options depend on others. The card address and camera enable rows only appear with the Bluetooth
 * card receiver, and turning that receiver off clears camera enable. The first test relies on this
 * by checking visibility before and after each receiver click.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velderex.cloud.gps.utils.BusProperties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the options text opens the preferences, where each choice is stored. */
public class PreferenceTest extends AppTestSupport {

	/**
	 * performClick runs the listener synchronously, so stored values can be read right afterwards
	 * without idling.
	 */
	private static void click(Activity act, int id) {
		act.findViewById(id).performClick();
	}

	private static boolean checked(Activity act, int id) {
		return ((CompoundButton) act.findViewById(id)).isChecked();
	}

	private static int visibility(Activity act, int id) {
		return act.findViewById(id).getVisibility();
	}

	@Test
	public void eachChoiceIsStored() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.text_options).performClick();
		assertEquals(PreferenceActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Activity pref = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		BusProperties props = app.getProps();
		// Each click toggles one checkbox or switch, and its setter has already stored the new
		// state by the time the checks below run.
		click(pref, R.id.allow_check);
		click(pref, R.id.check_down_site);
		click(pref, R.id.check_speak_number);
		click(pref, R.id.switch_adjust_site);
		assertTrue(props.isAllowCheck());
		assertFalse(props.isDownSiteCheck());
		assertFalse(props.isSpeakNumber());
		assertTrue(app.isAdjustSiteFlag());

		// The card address row is hidden until the Bluetooth receiver, stored as type 1, is
		// selected.
		assertEquals(View.GONE, visibility(pref, R.id.card_address_layout));
		click(pref, R.id.nfc_receiver_bluetooth);
		assertEquals(1, props.getNFCReceiverType());
		assertEquals(View.VISIBLE, visibility(pref, R.id.card_address_layout));
		click(pref, R.id.camera_enable_true);
		assertTrue(props.isCameraEnable());

		click(pref, R.id.aboard_status_switch_false);
		click(pref, R.id.bluetooth_le);
		// Rotate left stores 3 and rotate right stores 1; the raw stored values are what gets
		// checked.
		click(pref, R.id.camera_rotate_left);
		assertFalse(props.isAboardStatusSwitch());
		assertEquals(1, props.getBluetoothMode());
		assertEquals(3, props.getCameraRotate());
		click(pref, R.id.camera_rotate_right);
		assertEquals(1, props.getCameraRotate());

		// The size label starts at 800. Item 0 of the size dialog is 640, and choosing it updates
		// the label and shows a toast asking for a restart.
		TextView size = pref.findViewById(R.id.camera_size_option_value);
		assertEquals("800", size.getText().toString());
		click(pref, R.id.camera_size_option);
		shadowOf(latestDialog()).clickOnItem(0);
		assertEquals(640, props.getCameraSize());
		assertEquals("640", size.getText().toString());
		assertEquals("考勤照片尺寸已选定，请退出应用后重新打开。", ShadowToast.getTextOfLatestToast());

		// A second click unchecks the Bluetooth receiver, setting type 0. This also clears camera
		// enable and hides both dependent rows.
		click(pref, R.id.nfc_receiver_bluetooth);
		assertEquals(0, props.getNFCReceiverType());
		assertFalse(props.isCameraEnable());
		assertEquals(View.GONE, visibility(pref, R.id.card_address_layout));
		assertEquals(View.GONE, visibility(pref, R.id.camera_enable_layout));
	}

	@Test
	public void storedChoicesAreShownOnOpening() throws Exception {
		// Every value is set before the screen is built, so each check shows that the screen read
		// the stored value rather than a layout default.
		BusProperties props = app.getProps();
		props.setAllowCheck(true);
		props.setDownSiteCheck(false);
		props.setSpeakNumber(false);
		props.setAboardStatusSwitch(false);
		props.setCameraEnable(true);
		props.setCameraRotate(3);
		props.setBluetoothMode(1);
		props.setCameraSize(1024);
		props.setNFCReceiverType(1);
		props.setNFCReceiverName("BLE_NFC_1");
		app.setAdjustSiteFlag(true);

		Activity pref = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		assertTrue(checked(pref, R.id.allow_check));
		assertFalse(checked(pref, R.id.check_down_site));
		assertFalse(checked(pref, R.id.check_speak_number));
		assertTrue(checked(pref, R.id.switch_adjust_site));
		assertTrue(checked(pref, R.id.nfc_receiver_bluetooth));
		assertEquals(R.id.aboard_status_switch_false, checkedRadio(pref, R.id.aboard_status_switch_group));
		assertEquals(R.id.camera_enable_true, checkedRadio(pref, R.id.camera_enable_group));
		assertEquals(R.id.camera_rotate_left, checkedRadio(pref, R.id.camera_rotate_group));
		assertEquals(R.id.bluetooth_le, checkedRadio(pref, R.id.bluetooth_mode_group));
		assertEquals("1024", ((TextView) pref.findViewById(R.id.camera_size_option_value)).getText().toString());
		assertEquals("BLE_NFC_1", ((TextView) pref.findViewById(R.id.card_address_option_value)).getText().toString());
		assertEquals(View.VISIBLE, visibility(pref, R.id.card_address_layout));
		// Opening the screen must not overwrite the stored camera values.
		assertTrue(props.isCameraEnable());
		assertEquals(3, props.getCameraRotate());
	}

	/**
	 * Gives the id of the checked button in the group; RadioGroup gives -1 when none is checked.
	 */
	private static int checkedRadio(Activity act, int group) {
		return ((RadioGroup) act.findViewById(group)).getCheckedRadioButtonId();
	}
}
