/*
 * Opens the camera from the preview surface's creation callback, turns its zoom to the largest
 * index the parameters offer, and streams the preview into that surface. onPause is the one place
 * that stops and releases it.
 */
package com.ixsavik.toolbox.ui;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixsavik.travel.R;

import java.io.IOException;

/**
 * Magnifier: the camera's preview at its largest zoom. The camera is opened when the preview
 * surface exists and released when the screen pauses.
 */
public class MainCameraActivity extends Activity implements SurfaceHolder.Callback {
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_camera);
		((SurfaceView) findViewById(R.id.id_preview)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setZoom(parameters.getMaxZoom());
		camera.setParameters(parameters);
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			// If the preview cannot be attached, the camera is released at once and the field is
			// cleared, so onPause finds nothing to release.
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// camera is null when the surface was never created or its preview failed.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
