/*
 * Gates the app's start on runtime permissions. On creation it either requests the permissions
 * named in the intent extra, or checks a fixed set chosen by app mode; every system answer then
 * goes through onRequestPermissionsResult. Denials lead to a rationale dialog that opens the app
 * details settings, or to the overlay dialog and the system overlay screen, and those screens
 * report back through onActivityResult. If everything is granted and PortalActivity supplies a
 * launch intent, that activity is started. Otherwise the flow ends in bindStreamerService, which
 * finishes unless the "_from_whom" extra equals "ServiceScreenStreamer"; in that case it starts
 * and binds that service, asks it to show its full-screen window, and finishes once connected.
 */
package com.sollalor.camerastreamer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckRuntimePermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Order matters: entry i is paired with PERMISSION_LABEL_IDS[i] in onCreate. "draw_on_apps" is
	 * not a platform permission but the same string as PLACEHOLDER_DRAW_ON_APPS, so the overlay
	 * placeholder also gets a label.
	 */
	private final static String[] REQUIRED_PERMISSIONS = {
		Manifest.permission.CAMERA,
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE,
		"draw_on_apps",
		Manifest.permission.GET_ACCOUNTS,
	};
	private final static int[] PERMISSION_LABEL_IDS = {
		R.string.permission_camera,
		R.string.permission_mic,
		R.string.permission_storage,
		R.string.permission_phone,
		R.string.permission_draw_on_apps,
		R.string.permission_contact,
	};
	private final static int REQUEST_DRAW_ON_APPS = 1234;
	private final static int REQUEST_SETTINGS_APPLICATION_DETAIL = 1012;
	private final static String PLACEHOLDER_DRAW_ON_APPS = "draw_on_apps";
	private final static String TAG = "CheckRuntimePermission";
	private final static String EXTRA_PERMISSIONS = "permissions";
	private final static String EXTRA_FROM_WHOM = "_from_whom";
	private final static String SERVICE_PANEL = "ServiceScreenStreamer";

	/**
	 * Filled in onCreate from the two parallel arrays and read in onRequestPermissionsResult to
	 * turn each denied permission into dialog text.
	 */
	private final HashMap<String, Integer> permissionLabels = new HashMap<String, Integer>();

	private AIDLScreenStreamer streamerService;

	/**
	 * Combined with OR on every bindService result, so a later failed bind never clears an earlier
	 * success that onDestroy still has to undo.
	 */
	private boolean serviceBound = false;

	/**
	 * Read from EXTRA_FROM_WHOM; the only value compared is SERVICE_PANEL, which switches
	 * bindStreamerService and several rationale paths to the service behaviour.
	 */
	private String fromWhom = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		for (int idx = 0 ; idx < REQUIRED_PERMISSIONS.length ; ++idx)
			permissionLabels.put(REQUIRED_PERMISSIONS[idx], PERMISSION_LABEL_IDS[idx]);

		final int appMode = ((StreamerApplication) getApplication()).getAppMode();
		// This is null when there is no intent or no extra, and null selects the app-mode check in
		// the posted runnable.
		final String[] requested = (getIntent() != null) ? getIntent().hasExtra(EXTRA_PERMISSIONS) ?
				getIntent().getStringArrayExtra(EXTRA_PERMISSIONS) : null : null;
		if (getIntent() != null && getIntent().hasExtra(EXTRA_FROM_WHOM)) {
			fromWhom = getIntent().getStringExtra(EXTRA_FROM_WHOM);
		}

		// Posting runs the permission work on a later main-thread message, after onCreate has
		// returned, so requests and dialogs start once creation is complete.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (requested != null) {
					requestRuntimePermissions(requested);
				} else {
					// app modes that need the camera or the overlay permission
					boolean camera = (appMode == 79110);
					boolean draw = (appMode == 79111);
					// When nothing is missing, the empty arrays make onRequestPermissionsResult
					// skip its loop, so only its overlay re-check and the launch-or-bind step run.
					if (checkPermissions(camera, draw))
						onRequestPermissionsResult(REQUEST_PERMISSION_CODE, new String[0], new int[0]);
				}
			}
		});
	}

	/**
	 * Returns true only when nothing needs asking. Each denied runtime permission goes into
	 * requested. rationales gets the label of each denial the system would no longer explain, plus
	 * the overlay placeholder when overlays are off.
	 */
	private boolean checkPermissions(boolean checkCamera, boolean checkOverlay) {
		final List<String> rationales = new ArrayList<String>();
		final List<String> requested = new ArrayList<String>();

		if (checkCamera) {
			if (!collectDeniedPermission(requested, Manifest.permission.CAMERA))
				rationales.add(getString(R.string.permission_camera));
		}
		if (!collectDeniedPermission(requested, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			rationales.add(getString(R.string.permission_storage));
		if (!collectDeniedPermission(requested, Manifest.permission.RECORD_AUDIO))
			rationales.add(getString(R.string.permission_mic));
		if (!collectDeniedPermission(requested, Manifest.permission.READ_PHONE_STATE))
			rationales.add(getString(R.string.permission_phone));
		// Overlay access is a settings toggle, not a runtime grant, so it is checked with
		// canDrawOverlays and recorded only as the placeholder; below M it is not checked at all.
		if (checkOverlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(this) == false)
				rationales.add(PLACEHOLDER_DRAW_ON_APPS);
		}

		String[] permissions = requested.toArray(new String[requested.size()]);
		// A denied runtime permission always goes to the system prompt first; its answer arrives
		// in onRequestPermissionsResult, which decides on rationale and overlay handling.
		if (requested.size() > 0) {
			requestRuntimePermissions(permissions);
			return false;
		} else {
			// Example: app mode 79111 with camera, storage, mic and phone granted but overlays off
			// gives rationales ["draw_on_apps"], which goes straight to the overlay flow.
			if (rationales.size() == 1 && rationales.get(0).equals(PLACEHOLDER_DRAW_ON_APPS)) {
				requestOverlayPermission();
				return false;
			} else if (rationales.size() > 0) {
				String message = getString(R.string.permission_turn_it_on_in_settings).concat("\n");
				for (String rationale : rationales) {
					message = message.concat("\n - ").concat(rationale);
				}
				showRationale(permissions, message);
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the permission to requested when it is not granted. It returns false only when the
	 * permission is denied and shouldShowRequestPermissionRationale is false; granted permissions
	 * return true and add nothing.
	 */
	private boolean collectDeniedPermission(List<String> requested, String permission) {
		if (!isPermissionGranted(this, permission)) {
			requested.add(permission);
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				Log.d(TAG, "don't show permission: " + permission);
				return false;
			}
		}
		return true;
	}

	/**
	 * A null activity or permission yields false without querying the system.
	 */
	static boolean isPermissionGranted(Activity activity, String permission) {
		return (activity != null && permission != null)
				&& ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private final static int REQUEST_PERMISSION_CODE = 1011;
	private void requestRuntimePermissions(String[] permissions) {
		ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		List<String> requested = new ArrayList<String>();
		List<String> rationales = new ArrayList<String>();
		List<String> never = new ArrayList<String>();
		boolean allGranted = true;

		if (permissions.length > 0) {
			for (int idx = 0 ; idx < permissions.length ; ++idx) {
				boolean granted = (grantResults[idx] == PackageManager.PERMISSION_GRANTED);
				Log.v(TAG, "permission " + permissions[idx] + ((granted) ? " granted" : " denied"));
				allGranted &= granted;
				if (!granted) {
					String label;
					requested.add(permissions[idx]);
					label = getString(permissionLabels.get(permissions[idx]));
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[idx])) {
						rationales.add(label);
					} else {
						Log.d(TAG, "need to use Settings/Permission to change it");
						never.add(label);
					}
				}
			}
		}

		StreamerApplication app = ((StreamerApplication) getApplication());
		if (app.getAppMode() == 79111 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(this) == false) {
				allGranted = false;
				requested.add(PLACEHOLDER_DRAW_ON_APPS);
				rationales.add(getString(R.string.permission_draw_on_apps));
			}
		}

		// PortalActivity's intent takes precedence; if it returns null, control falls back to
		// bindStreamerService.
		if (allGranted) {
			Intent intent = PortalActivity.createLaunchIntent(app, this.getBaseContext());
			if (intent != null) {
				startActivity(intent);
				finish();
			} else
				bindStreamerService();
		} else {
			Log.d(TAG, "try again or show rationale?");
			// Example: app mode 79111 with every runtime permission granted but overlays off gives
			// requested ["draw_on_apps"], so only the overlay dialog is shown.
			if (requested.size() == 1 && requested.get(0).equals(PLACEHOLDER_DRAW_ON_APPS)) {
				requestOverlayPermission();
			} else if (never.size() > 0){
				String message = getString(R.string.permission_turn_it_on_in_settings).concat("\n");
				for (String label : never) {
					Log.d(TAG, "never: " + label);
					message = message.concat("\n - ").concat(label);
				}
				message = message.concat("\n");
				showRationale(never.toArray(new String[never.size()]), message);
			} else if (isFromServiceScreenStreamer()) {
				Log.e(TAG, "from Control Panel, we need to show here");
				String message = getString(R.string.permission_turn_it_on_in_settings).concat("\n");
				for (String label : rationales) {
					message = message.concat("\n - ").concat(label);
				}
				for (String label : never) {
					Log.d(TAG, "never: " + label);
					message = message.concat("\n - ").concat(label);
				}
				message = message.concat("\n");
				showRationale(requested.toArray(new String[requested.size()]), message);
			} else {
				bindStreamerService();
			}
		}
	}

	/**
	 * The array only steers the positive button: exactly one placeholder entry reopens the overlay
	 * flow, and anything else opens app details settings. Cancel or a back-key release calls
	 * bindStreamerService.
	 */
	private void showRationale(final String[] requested, String message) {
		new RationaleDialog(this, message, new RationaleDialog.RationaleCallback() {
			@Override
			public void onPositive() {
				if (requested != null && requested.length == 1 && requested[0].equals(PLACEHOLDER_DRAW_ON_APPS)) {
					requestOverlayPermission();
				} else {
					openAppSettings();
				}
			}

			@Override
			public void onNegative() {
				bindStreamerService();
			}
		}).show(getFragmentManager(), "showRequestRationale");
	}

	/**
	 * Opens this app's system details page. On return, onActivityResult with
	 * REQUEST_SETTINGS_APPLICATION_DETAIL re-checks only the overlay state, not the runtime
	 * grants.
	 */
	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", this.getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, REQUEST_SETTINGS_APPLICATION_DETAIL);
	}

	@SuppressLint("ValidFragment")
	public static class DrawOverAppsDialog extends DialogFragment {
		private final Context context;
		private final String message;
		private final DialogInterface.OnDismissListener listener;

		public DrawOverAppsDialog() {
			this(null, null, null);
		}

		public DrawOverAppsDialog(Context context, String message, DialogInterface.OnDismissListener listener) {
			this.context = context;
			this.message = message;
			this.listener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (context == null || message == null)
				return super.onCreateDialog(savedInstanceState);
			AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Alert_Inverse)
				.setTitle(R.string.permission_title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.text_enable_youtube_dialog_go, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onDismiss(dialog);
					}
				}).setOnKeyListener(new Dialog.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Acting on ACTION_UP alone fires the listener once per back press rather
						// than on both key events, and returning true consumes the key.
						if (keyCode == KeyEvent.KEYCODE_BACK &&
								event.getAction() == KeyEvent.ACTION_UP) {
							if (listener != null)
								listener.onDismiss(dialog);
							return true;
						}
						return false;
					}
				}).create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public void show(FragmentManager manager, String tag) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, tag);
			transaction.commitAllowingStateLoss();
		}
	}

	@SuppressLint("ValidFragment")
	public static class RationaleDialog extends DialogFragment {

		interface RationaleCallback {
			void onPositive();
			void onNegative();
		}

		private final String message;
		private final RationaleCallback callback;
		private final Context context;

		public RationaleDialog() {
			this(null, null, null);
		}

		public RationaleDialog(Context context, String message, RationaleCallback callback) {
			this.context = context;
			this.message = message;
			this.callback = callback;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (context == null || message == null)
				return super.onCreateDialog(savedInstanceState);
			Dialog dialog = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Alert_Inverse)
				.setTitle(R.string.permission_title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.text_enable_youtube_dialog_go, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null)
							callback.onPositive();
					}
				}).setOnKeyListener(new Dialog.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK &&
								event.getAction() == KeyEvent.ACTION_UP) {
							if (callback != null)
								callback.onNegative();
							return true;
						}
						return false;
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null)
							callback.onNegative();
					}
				}).create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public void show(FragmentManager manager, String tag) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, tag);
			transaction.commitAllowingStateLoss();
		}
	}

	private boolean isFromServiceScreenStreamer() {
		return (fromWhom != null && fromWhom.equals(SERVICE_PANEL));
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestOverlayPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.e(TAG, "Don't ask draw on apps permission on SDK < " + Build.VERSION_CODES.M);
			bindStreamerService();
			return;
		}

		if (Settings.canDrawOverlays(this)) {
			bindStreamerService();
			return;
		}

		if (!isDestroyed() && !isFinishing()) {
			String message = getString(R.string.permission_turn_draw_on_apps_on);

			new DrawOverAppsDialog(this, message, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					try {
						startActivityForResult(intent, REQUEST_DRAW_ON_APPS);
					} catch (ActivityNotFoundException e) {
						Log.e(TAG, "unable to find activity: " + e.getMessage());
						bindStreamerService();
					}
				}
			}).show(getFragmentManager(), "drawOnApps");
		} else {
			Log.e(TAG, "app is about to close");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SETTINGS_APPLICATION_DETAIL) {
			StreamerApplication app = ((StreamerApplication) getApplication());
			if (app.getAppMode() == 79111 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.canDrawOverlays(this) == false) {
					requestOverlayPermission();
					return;
				}
			}
			if (isFromServiceScreenStreamer())
				Log.d(TAG, "check permission and show rationale here?");
			bindStreamerService();
		} else if (requestCode == REQUEST_DRAW_ON_APPS) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this) == false)
					&& isFromServiceScreenStreamer()) {
				Log.w(TAG, "SYSTEM_ALERT_WINDOW permission not granted...");
				String message = getString(R.string.permission_required_rationales).concat("\n")
						.concat(getString(R.string.permission_draw_on_apps));
				showRationale(new String[] { PLACEHOLDER_DRAW_ON_APPS }, message);
			} else
				bindStreamerService();
		}
	}

	/**
	 * Other callers just finish and return control. For the service caller, starting the service
	 * before binding keeps it running after onDestroy unbinds; the activity then finishes in
	 * onServiceConnected.
	 */
	private void bindStreamerService() {
		if (isFromServiceScreenStreamer()) {
			startService(new Intent(this, ServiceScreenStreamer.class));
			serviceBound = bindService(new Intent(this, ServiceScreenStreamer.class), serviceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT) || serviceBound;
			return;
		}

		finish();
	}

	/**
	 * On connect, converts the binder to the AIDL interface, makes the two window calls and
	 * finishes, which leads to the unbind in onDestroy. If a RemoteException occurs, the trace is
	 * printed and the activity stays open.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			streamerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			streamerService = AIDLScreenStreamer.Stub.asInterface(service);
			try {
				streamerService.showFullScreenWindow();
				streamerService.unfocusWindow(806);
				finish();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// serviceBound marks a successful bindService call. Clearing it stops a second unbind.
		if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			streamerService = null;
		}
	}
}
