/*
 * Robolectric tests for the tool screens: each entry on the launcher and tool-box screens starts
 * its tool, the level ball and plummet angle follow accelerometer readings, the protractor and
 * ruler follow touches, and the magnifier drives the camera. Sensors, clicks, label reads and
 * clock steps go through helpers inherited from TravelTest. Each test that needs a sensor adds it
 * before building the activity that listens to it. Screens that draw through a SurfaceView need
 * the shadow declared below so that their holder hands out a canvas.
 */
package com.ixsavik.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixsavik.TravelTest;
import com.ixsavik.toolbox.ui.GradienterActivity;
import com.ixsavik.toolbox.ui.GuahuaActivity;
import com.ixsavik.toolbox.ui.MainCameraActivity;
import com.ixsavik.toolbox.ui.PlummetActivity;
import com.ixsavik.toolbox.ui.ProtractorActivity;
import com.ixsavik.toolbox.ui.RuleActivity;
import com.ixsavik.toolbox.ui.ToolBoxActivity;
import com.ixsavik.toolbox.widget.GradienterView;
import com.ixsavik.toolbox.widget.ProtractorView;
import com.ixsavik.travel.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

public class ToolsTest extends TravelTest {

	/** A surface that can be drawn on, as a device's is once its window shows. */
	@Implements(SurfaceView.class)
	public static class ShadowDrawableSurfaceView extends ShadowSurfaceView {
		/**
		 * Each shadowed view gets its own holder, and its lockCanvas returns the same 320×470 ARGB
		 * canvas on every call, so the view's drawing code gets a non-null canvas and each frame
		 * draws over the last.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

			@Override
			public Canvas lockCanvas() {
				return canvas;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private static void touch(View view, int action, float x, float y) {
		// x and y are relative to the view, as dispatchTouchEvent expects; the down time is 0 and
		// the event time is the current uptime.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Accelerometer values for a device tilted by degrees in the screen plane. */
	private void tilt(Sensor accelerometer, double degrees) {
		// Splits standard gravity between x and y: at 30°, x = 9.80665·sin 30° ≈ 4.90 and y ≈ 8.49
		// with z 0; at 120°, x ≈ 8.49 and y turns negative at ≈ -4.90.
		double g = 9.80665, rad = Math.toRadians(degrees);
		sense(accelerometer, (float) (g * Math.sin(rad)), (float) (g * Math.cos(rad)), 0);
	}

	@Test
	public void eachEntryOpensItsTool() {
		// entries and tools are parallel arrays: a click on entries[i] must start tools[i], so
		// both arrays must keep the same order and length.
		int[] entries = {R.id.layoutshuipingyi, R.id.layoutliangjiaoqi, R.id.layoutqianchui, R.id.layoutzhichi,
				R.id.layoutguahua, R.id.layoutfangdajing};
		Class<?>[] tools = {GradienterActivity.class, ProtractorActivity.class, PlummetActivity.class,
				RuleActivity.class, GuahuaActivity.class, MainCameraActivity.class};
		// The same ids are checked on both screens; getNextStartedActivity takes each intent off
		// the queue, so each assertion sees only the click just made.
		for (Activity screen : new Activity[]{startMain(), Robolectric.buildActivity(ToolBoxActivity.class).setup().get()}) {
			for (int i = 0; i < entries.length; i++) {
				click(screen, entries[i]);
				assertEquals(tools[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void theLevelsBallLeavesTheCentreAsTheDeviceTiltsAndStaysOnTheDial() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		GradienterView level = Robolectric.buildActivity(GradienterActivity.class).setup().get().findViewById(R.id.id_gradienter);
		// centre is the ball's offset when it sits in the middle of the dial, and it is also the
		// radius that the tilted ball must stay within.
		int centre = (level.compass.getWidth() - level.ball.getWidth()) / 2;
		// A negative x with most of gravity on z tilts about one axis only: the ball must move
		// right by more than 40 px while its y stays at centre.
		sense(accelerometer, -4.9f, 0, 8.5f);
		assertTrue(level.ballX > centre + 40);
		assertEquals(centre, level.ballY);
		sense(accelerometer, 9.8f, 9.8f, 9.8f);
		// Equal readings on all three axes push the ball as far as it can go; the +1 allows for
		// rounding to whole pixels.
		assertTrue(Math.hypot(level.ballX - centre, level.ballY - centre) <= centre + 1);
		assertTrue(level.ballX < centre && level.ballY > centre);
		// With gravity only on z, the device lies flat and the ball must come back to exactly
		// centre.
		sense(accelerometer, 0, 0, 9.8f);
		assertEquals(centre, level.ballX);
		assertEquals(centre, level.ballY);
	}

	@Test
	public void draggingAProtractorPointerChangesTheAngleAndTheStyleSwitches() {
		Activity protractor = Robolectric.buildActivity(ProtractorActivity.class).setup().get();
		ProtractorView view = protractor.findViewById(R.id.id_protractor);
		// The label is read only after frames have run, both here and after the drag.
		frames(protractor, 32);
		assertEquals("90°", text(protractor, R.id.id_angle));
		// The pivot is taken as 11 px above the bottom of the display, so the test assumes the
		// view reaches that edge.
		float pivotY = protractor.getWindowManager().getDefaultDisplay().getHeight() - 11;
		// The pointer is grabbed 200 px straight above a pivot at x 160, which reads 90°, and
		// dropped 100 px right and 100 px up of it: atan2(100, 100) = 45°.
		touch(view, MotionEvent.ACTION_DOWN, 160, pivotY - 200);
		touch(view, MotionEvent.ACTION_MOVE, 260, pivotY - 100);
		touch(view, MotionEvent.ACTION_UP, 260, pivotY - 100);
		frames(protractor, 32);
		assertEquals("45°", text(protractor, R.id.id_angle));

		// The old bitmap is kept so the switch can be checked by identity rather than by pixels.
		Bitmap normal = view.back;
		click(protractor, R.id.id_style);
		assertTrue(view.back != normal);
		// >>> 24 keeps only the alpha byte: 0x80 is half opacity, and the second click brings back
		// a fully opaque 0xFF.
		assertEquals(0x80, view.back.getPixel(150, 149) >>> 24); // the see-through look
		click(protractor, R.id.id_style);
		assertEquals(0xFF, view.back.getPixel(150, 149) >>> 24);
	}

	@Test
	public void thePlummetShowsTheTiltClampedAtNinety() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Activity plummet = Robolectric.buildActivity(PlummetActivity.class).setup().get();
		tilt(accelerometer, 30);
		// One decimal is shown, and tilts beyond ±90° are clamped, so 120° reads 90.0° and -120°
		// reads -90.0°.
		assertEquals("30.0°", text(plummet, R.id.id_angle));
		tilt(accelerometer, 120);
		assertEquals("90.0°", text(plummet, R.id.id_angle));
		tilt(accelerometer, -120);
		assertEquals("-90.0°", text(plummet, R.id.id_angle));
	}

	@Test
	public void aClosedTiltScreenNoLongerFollowsTheDevice() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		// Both screens show their angle in id_angle; each one is destroyed after a 30° reading,
		// and the 60° reading that follows must leave the label unchanged.
		for (Class<? extends Activity> tool : new Class[]{PlummetActivity.class, GuahuaActivity.class}) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(tool).setup();
			tilt(accelerometer, 30);
			controller.pause().stop().destroy();
			tilt(accelerometer, 60);
			assertEquals("30.0°", text(controller.get(), R.id.id_angle));
		}
	}

	/**
	 * The drawing shadow is needed here because the ruler draws through its SurfaceView holder.
	 */
	@Test
	@Config(shadows = ShadowDrawableSurfaceView.class)
	public void draggingARulerHandleShowsTheLengthInCmThenInches() {
		Activity rule = Robolectric.buildActivity(RuleActivity.class).setup().get();
		View ruler = rule.findViewById(R.id.id_ruler);
		// A 150 px drag from x 5 to x 155 at a fixed y must read 5.0 cm, which is 30 px per cm on
		// this screen; idle runs posted work so that the label is updated before it is read.
		touch(ruler, MotionEvent.ACTION_DOWN, 5, 400);
		touch(ruler, MotionEvent.ACTION_MOVE, 155, 400);
		touch(ruler, MotionEvent.ACTION_UP, 155, 400);
		idle();
		assertEquals("5.0 cm", text(rule, R.id.id_length));
		// The unit control restates the same length in inches without another drag.
		click(rule, R.id.id_unit);
		assertEquals("2.5 inch", text(rule, R.id.id_length));
	}

	@Test
	public void pictureHangingShowsTheTiltToOneDecimal() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Activity hanging = Robolectric.buildActivity(GuahuaActivity.class).setup().get();
		tilt(accelerometer, 12.34);
		// 12.34° is shown to one decimal as 12.3°.
		assertEquals("12.3°", text(hanging, R.id.id_angle));
	}

	@Test
	public void theMagnifierPreviewsAtTheLargestZoomAndReleasesTheCameraOnPause() {
		// The parameters are set before the activity opens the camera; the test relies on the
		// shadow camera handing them on, so max-zoom 30 becomes the zoom that the preview uses.
		Camera.Parameters parameters = Camera.open().getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", 30);
		ActivityController<MainCameraActivity> controller = Robolectric.buildActivity(MainCameraActivity.class).setup();
		Activity magnifier = controller.get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) magnifier.findViewById(R.id.id_preview)).getFakeSurfaceHolder();
		// The fake holder never creates a surface by itself, so each registered callback is called
		// by hand, and this is what starts the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// field reads the activity's private camera by name, so renaming that field breaks this
		// test.
		Camera camera = field(magnifier, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(30, camera.getParameters().getZoom());
		// Pausing alone, without stop or destroy, must already release the camera.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}
}
