/*
 * The README's start: runs the cloud stand-in on stubs/data/sample.json, launches the app's
 * SplashActivity under Robolectric (the host; TestMyApplication gives the device's stored serial),
 * lets it hand on to MainActivity and prints what the screens show. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package cloudstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velderex.cloud.gps.MainActivity;
import com.velderex.cloud.gps.R;
import com.velderex.cloud.gps.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs under Robolectric, so the Android classes and the main looper are simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The finally block stops the cloud on every exit, including the early return when the
		// splash does not hand on.
		CloudStandIn cloud = new CloudStandIn(new File("stubs/data/sample.json"));
		cloud.start();
		try {
			// setup() takes the activity through create, start and resume before its text views
			// are read.
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			for (int id : new int[] { R.id.versionNumber, R.id.text_serialNumber, R.id.text_domainName, R.id.text_machineModel }) {
				System.out.println("splash: " + ((TextView) splash.findViewById(id)).getText());
			}
			// The simulated main looper runs posted work only when idled. Idling every 20 ms lets
			// results posted from other threads run, until the splash finishes or 20 seconds pass.
			long end = System.currentTimeMillis() + 20000;
			while (!splash.isFinishing() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// Takes the next intent the splash started, or null when none was started.
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
				AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				// A missing dialog is reported as a timeout, though the splash may also have
				// finished without showing one.
				System.out.println("splash exits: " + (exit == null ? "timed out" : shadowOf(exit).getMessage()));
				return;
			}
			// The intent the splash sent is reused, so any extras it set reach MainActivity.
			Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			AlertDialog direction = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// A dialog is tapped only if it is still showing. Idling afterwards runs the click's
			// posted work before the views are read.
			if (direction != null && direction.isShowing()) {
				System.out.println("main: " + shadowOf(direction).getTitle() + " - " + shadowOf(direction).getMessage());
				System.out.println("main: the driver taps " + direction.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
				direction.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("main: " + ((TextView) main.findViewById(R.id.button_current_site)).getText());
			ViewGroup sites = (ViewGroup) main.findViewById(R.id.bus_site_layout);
			// Each child of the site layout is expected to contain a site_name text view.
			for (int i = 0; i < sites.getChildCount(); i++) {
				System.out.println("main: site " + ((TextView) sites.getChildAt(i).findViewById(R.id.site_name)).getText());
			}
			System.out.println("cloud received: " + cloud.getSoapCalls().size() + " SOAP calls, " + cloud.getPackets().size() + " UDP packets");
		} finally {
			cloud.stop();
		}
	}
}
