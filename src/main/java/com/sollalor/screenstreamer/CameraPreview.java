package com.sollalor.screenstreamer;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;


/**
 * Sizes and centers its first child to the camera preview aspect. It also handles surface
 * callbacks for a separate SurfaceView's holder.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	
	private final String logTag = "Preview";
	/**
	 * Held weakly so this view does not keep the streamer reachable; get() may return null.
	 */
	private final WeakReference<ServiceScreenStreamer> streamerRef;
	private Camera camera;
	private List<Size> supportedSizes;
	private Size previewSize;
	private Size preferredSize;
	private int aspectWidth = 0;
	private int aspectHeight = 0;
	private View border = null;

	CameraPreview(ServiceScreenStreamer context, SurfaceView sv) {
		super(context);

		streamerRef = new WeakReference<ServiceScreenStreamer>(context);

		SurfaceHolder holder = sv.getHolder();
		holder.addCallback(this);
		// Needed by older platforms for camera preview; newer ones ignore it.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public Camera getCamera() {
		return this.camera;
	}
	
	public Size getPreviewSize(){
		return this.previewSize;
	}
	
	public Size getPreferredSize(){
		return this.preferredSize;
	}
	
	public void setCamera(Camera camera) {
		this.camera = camera;
		
		if (this.camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			this.supportedSizes = parameters.getSupportedPreviewSizes();
			
			int orientation = this.getCameraDisplayOrientation();
			// At 0 or 180 degrees the screen height is passed as width. For a 1080x1920 display
			// the target ratio is 1920/1080 ≈ 1.78.
			if(orientation == 0 || orientation == 180){
				this.preferredSize = chooseOptimalSize(this.supportedSizes,this.getScreenDimension(false),this.getScreenDimension(true));
			}else{
				this.preferredSize = chooseOptimalSize(this.supportedSizes,this.getScreenDimension(true),this.getScreenDimension(false));
			}
			
			requestLayout();
			
			Camera.Parameters params = this.camera.getParameters();
			params.setPreviewSize(this.preferredSize.width, this.preferredSize.height);
			// Auto focus is set only when listed, since setParameters rejects an unsupported mode.
			if( params.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_AUTO ) ) {
				params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
			}
			this.camera.setParameters(params);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = View.MeasureSpec.getSize(widthMeasureSpec);
		final int height = View.MeasureSpec.getSize(heightMeasureSpec);

		// An aspect of 0 means unset, so the view fills the whole spec.
		if (this.aspectWidth == 0 || this.aspectHeight == 0) {
			setMeasuredDimension(width, height);
		} else if (width < height * this.aspectWidth / this.aspectHeight) {
			// The tighter side limits the box. A 1000x1000 spec with a 4:3 aspect gives 1000x750.
			setMeasuredDimension(width, (width * this.aspectHeight / this.aspectWidth));
			if(this.supportedSizes != null){
				this.previewSize = this.chooseOptimalSize(
						this.supportedSizes,
						width,
						width * this.aspectHeight / this.aspectWidth);
			}
		} else {
			setMeasuredDimension(height * this.aspectWidth / this.aspectHeight, height);
			if(this.supportedSizes != null){
				this.previewSize = this.chooseOptimalSize(
						this.supportedSizes,
						height * this.aspectWidth / this.aspectHeight,
						height);
			}
		}
	}

	public void setAspectRatio(int width, int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Size cannot be negative.");
		}
		this.aspectWidth = width;
		this.aspectHeight = height;

		 // Rotation is absolute, so repeated calls do not accumulate.
		 this.setRotation(90);  
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed && getChildCount() > 0) {
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			int previewWidth = width;
			int previewHeight = height;
			if (this.previewSize != null) {
				previewWidth = this.previewSize.width;
				previewHeight = this.previewSize.height;
			}
			
			

			// Cross-multiplying compares the box and preview ratios without division. For a
			// 1000x500 box and a 640x480 preview, the child is 666 wide at x 167..833.
			if (width * previewHeight > height * previewWidth) {
				final int scaledChildWidth = previewWidth * height / previewHeight;
				child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2,
						height);
			} else {
				final int scaledChildHeight = previewHeight * width / previewWidth;
				child.layout(0, (height - scaledChildHeight) / 2, width,
						(height + scaledChildHeight) / 2);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException exception) {
			Log.e(logTag, "IOException caused by setPreviewDisplay()",
					exception);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// After release the camera is unusable, so setCamera must supply a new one before the
		// preview restarts.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	/**
	 * Prefers sizes within 0.1 of the target ratio, then the nearest height. If none fits, ratio
	 * is ignored. Width only sets the ratio, and ties keep the earlier entry. Null or empty
	 * choices give null. For 1920x1080, 1280x720 beats 1440x1080.
	 */
	private Size chooseOptimalSize(final List<Size> choices, final int width, final int height) {
		final double ASPECT_TOLERANCE = 0.1;
		// A zero height gives Infinity or NaN, so only the ratio-free pass can match.
		final double targetRatio = (double) width / height;
		if (choices == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Size size : choices) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - height) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - height);
			}
		}

		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : choices) {
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}
		}
		return optimalSize;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();

			if (this.previewSize != null) {
				parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
			}

			requestLayout();

			camera.setParameters(parameters);
			camera.setDisplayOrientation(this.getCameraDisplayOrientation());
			// Preview starts only after size and orientation are applied.
			camera.startPreview();
		}
		if(this.border!=null){
			this.border.getLayoutParams().width = w;
			this.border.getLayoutParams().height = h;
			// The position is saved only while the streamer is not flipped.
			if(this.streamerRef != null && !this.streamerRef.get().isFlipped())
			this.streamerRef.get().savePosition(w,h);
		}
	}
	
	public void setBorder(View v){
		this.border = v;
	}

	private int getCameraDisplayOrientation() {
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = display.getRotation();
		// A rotation outside the four constants leaves 0.
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
		int result;

		// The front camera is mirrored, so its sum is negated. Sensor 270 at rotation 90 gives
		// (360 - 0) % 360 = 0. Back 90 at rotation 0 gives 90.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}
	
	private int getScreenDimension(boolean isWidth){
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    // These sizes follow the current rotation, so width and height swap on turning.
	    int w = display.getWidth();
	    int h = display.getHeight();
	    
	    if(isWidth)
	    	return w;
	    else
	    	return h;
	}
}
