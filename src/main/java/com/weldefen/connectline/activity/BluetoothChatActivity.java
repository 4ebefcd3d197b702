/*
 * Shows a splash screen with a fading streamer image while it creates a shared DeviceInfo
 * connection manager and attaches it to a paired device whose name contains the configured
 * streamer or platform name. In onCreate, control goes either through a bonded-device lookup or
 * through the headset profile proxy to connectionManager.connect; if neither finds a device, it
 * goes to the connection activity instead. Static state, including connectionManager,
 * deviceAddress, instance, finishing and the FrameCodec flags, is shared with other classes and
 * reset in onDestroy. Callbacks such as onStreamerConnected, refreshConnection and
 * setSelectedSource send the user to the carousel, take-control or connection screens. The battery
 * methods keep one notification and one dialog up to date, and the static log helpers send events
 * to Flurry unless demo mode is on.
 */
package com.weldefen.connectline.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.ConnectLineApplication;
import com.weldefen.connectline.R;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.b.DeviceNameUtil;
import com.weldefen.connectline.b.ProgramEntry;
import com.weldefen.connectline.carousel.CarrouselActivity;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Splash screen activity that starts the streamer connection and handles the callbacks of the
 * connection.
 */
public class BluetoothChatActivity extends BaseActivity {
	/**
	 * Stays null on hardware without Bluetooth; onDestroy relies on that to know whether the
	 * receiver was ever registered.
	 */
	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Handed to DeviceInfo only when onCreate builds a new manager, so a reused manager keeps the
	 * handler it was first given.
	 */
	private final BluetoothMessageHandler statusHandler = new BluetoothMessageHandler(this);
	AlertDialog batteryDialog = null;
	/**
	 * Battery icon id for which the last dialog was opened, or -1 for none; cancelNotifications
	 * resets it, and showNotification compares against it before republishing a dismissed
	 * notification.
	 */
	private int lastBatteryStatus = -1;

	// set when the activity is finishing
	public static Boolean finishing = false;
	public static ArrayList<ProgramEntry> pendingPrograms;
	public static ArrayList<AudioSource> pendingSources;

	public static boolean takingControl = false;
	/**
	 * When true, sendStatusMessages also queues message 0.
	 */
	public static boolean sendZeroMessage = false;
	/**
	 * Set in onCreate before the profile listener can fire, because the listener starts the
	 * connection activity from this reference.
	 */
	public static BluetoothChatActivity instance;
	public static String localAddress = null;
	/**
	 * Address of the device being connected; passed to loadAudioSource and restored to this
	 * default string in onDestroy.
	 */
	public static String deviceAddress = "dd:dd:dd:dd:dd:dd";
	/**
	 * Static so it outlives a single activity instance; it is created in onCreate and set back to
	 * null by onDestroy and by setSelectedSource case 12.
	 */
	static DeviceInfo connectionManager = null;
	/**
	 * A no-argument Handler binds to the looper of whichever thread first initialises this class.
	 */
	static Handler mainHandler = new Handler();
	private NotificationManager notificationManager;
	private static int notificationId = 1001;
	/**
	 * The broadcast receiver sets the value 1 when the user deletes the notification, because
	 * every battery notification uses the "battery_notification" broadcast as its delete intent.
	 */
	int notificationState = -1; // none = -1, battery notification shown = 0;
	/**
	 * When true, refreshConnection sends the user to the connection activity instead of resuming
	 * the splash animation.
	 */
	public static boolean connectionPending = false;

	// listener for the headset profile proxy
	private BluetoothProfile.ServiceListener profileListener;

	public static DeviceInfo getConnectionManager() {
		return connectionManager;
	}

	/**
	 * The order matters: the UI is set up first, then the adapter is checked, the receiver is
	 * registered, the listener is defined and the manager is created, and only then is a
	 * connection path chosen from the Bluetooth state and the platform release.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Theme 1 swaps in the white splash image and the white logo.
		if (AppConfig.defaultTheme == 1) {
			((ImageView) findViewById(R.id.img_streamer)).setImageResource(R.drawable.white_splash);
			((ImageView) findViewById(R.id.oticonlogo)).setBackgroundDrawable(getResources().getDrawable(R.drawable.white_logo));
		}

		startAnimation();

		// Get local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			// Returning here skips receiver registration, which is why onDestroy unregisters only
			// when the adapter is non-null.
			finish();
			return;
		}

		// request the Bluetooth state change broadcast
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Custom action fired when a battery notification is deleted; ACTION_STATE_CHANGED is
		// registered here but the receiver has no branch for it.
		filter.addAction("battery_notification");
		this.registerReceiver(mReceiver, filter);

		instance = this;
		finishing = false;

		// BluetoothProfile.ServiceListener exists only above GINGERBREAD_MR1, so on that release
		// the bonded-device path at the bottom of onCreate is used instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			profileListener = new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {

					// if the profile is the headset profile
					if (profile == BluetoothProfile.HEADSET) {
						List<BluetoothDevice> devices = proxy.getConnectedDevices();

						// Devices with a null name are skipped, and names are matched
						// case-insensitively against both configured names, so the first connected
						// device that contains either name is the one used.
						if (!devices.isEmpty()) {
							for (BluetoothDevice device : devices) {
								// continue loop if not a valid device, or one whose name is not yet known
								if (device.getName() == null) {
									continue;
								}
								String deviceName = device.getName().toLowerCase(Locale.getDefault());

								if (!(deviceName.contains(AppConfig.streamerName.toLowerCase(Locale.getDefault())) || deviceName.contains(AppConfig.platformName.toLowerCase(Locale
										.getDefault())))) {
									continue;
								}

								deviceAddress = device.getAddress();
								Map<String, String> params = new HashMap<String, String>();
								params.put("gateway", device.getName());

								// Both branches log the gateway name under different event names,
								// and connection goes ahead in either case.
								if (DeviceNameUtil.getDeviceKind(device.getName()) == 0) {
									BluetoothChatActivity.logEventWithParams("DevicePairedWithUnsupportedGateway", params);
								} else {
									BluetoothChatActivity.logEventWithParams("DevicePairedWithSupportedGateway", params);
								}

								// connect the existing connection manager to
								// the device
								if (connectionManager != null) {
									deviceAddress = device.getAddress();
									// Passes false up to JELLY_BEAN and true on later releases.
									if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
										connectionManager.connect(device, false);
									} else {
										connectionManager.connect(device, true);
									}
									// Close proxy connection after use.
									BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
									// Returning here skips the fallback below; the proxy has
									// already been closed.
									return;
								}
							}
						}
						// no connected device found so return to connection
						// activity
						stopAnimation();
						if (connectionManager != null) {
							connectionManager.stop();
						}

						AppUtils.startConnectionActivity(instance);
						// Close proxy connection after use.
						BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
					}
				}

				@Override
				public void onServiceDisconnected(int profile) {
				}
			};
		}

		// Source states are cleared before any connection attempt, so each launch starts without
		// stale state.
		DataStore.getInstance().resetSourceStates();

		// Create a new streamer connection managing object
		if (connectionManager == null) {
			// Built only when none exists, so a second onCreate reuses the existing manager and
			// its handler thread.
			connectionManager = new DeviceInfo(this, statusHandler);
			// the looper that sends the status requests one at a time
			connectionManager.startHandlerThread();
		}

		// start the connection manager when it is in its initial state
		if ((connectionManager != null) && (connectionManager.getState() == 0)) {
			connectionManager.startListening();
		}

		// If BT is off, go to the connection activity
		if (!bluetoothAdapter.isEnabled()) {
			AppUtils.startConnectionActivity(this);
			stopAnimation();
		} else {
			// Get the local Bluetooth MAC
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// From Android M the adapter's getAddress returns a fixed value, so the address is
				// read from the secure setting instead.
				localAddress = Settings.Secure.getString(getApplicationContext().getContentResolver(), "bluetooth_address");
			} else {
				localAddress = bluetoothAdapter.getAddress();
			}

			// On GINGERBREAD_MR1 the bonded devices are searched by name, and if both are found
			// the streamer device wins and the platform device is ignored.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
				BluetoothDevice supportDevice = AppUtils.findBondedDevice(AppConfig.streamerName);
				BluetoothDevice platformDevice = AppUtils.findBondedDevice(AppConfig.platformName);

				if ((supportDevice == null) && (platformDevice == null)) {
					AppUtils.startConnectionActivity(this);
					stopAnimation();
					connectionManager.stop();
				} else {
					String supportDeviceName = null;
					String platformDeviceName = null;
					if (supportDevice != null) {
						supportDeviceName = supportDevice.getName().toLowerCase(Locale.getDefault());
					}
					if (platformDevice != null) {
						platformDeviceName = platformDevice.getName().toLowerCase(Locale.getDefault());
					}
					// At least one device is non-null here, because the both-null case was handled
					// above.
					BluetoothDevice connectDevice = (supportDevice != null) ? supportDevice : platformDevice;
					deviceAddress = connectDevice.getAddress();
					if (supportDeviceName != null) {
						if (supportDeviceName.contains(AppConfig.streamerName.toLowerCase(Locale.getDefault()))) {
							connectionManager.connect(supportDevice, false);
						} else {
							AppUtils.startConnectionActivity(this);
							connectionManager.stop();
						}
					} else {
						if (platformDeviceName != null) {
							if (platformDeviceName.contains(AppConfig.platformName.toLowerCase(Locale.getDefault()))) {
								connectionManager.connect(platformDevice, false);
							} else {
								AppUtils.startConnectionActivity(this);
								connectionManager.stop();
							}
						} else {
							AppUtils.startConnectionActivity(this);
							connectionManager.stop();
						}
					}
				}
			} else {
				// On other releases, the lookup only proceeds while the headset profile is
				// connected; getProfileProxy answers asynchronously through profileListener, which
				// does the connecting.
				if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
					// Establish connection to the proxy.
					boolean profilepresent = BluetoothAdapter.getDefaultAdapter().getProfileProxy(BluetoothChatActivity.this, profileListener, BluetoothProfile.HEADSET);

					// A false return means the listener will not be called, so the fallback has to
					// run here.
					if (!profilepresent) {
						AppUtils.startConnectionActivity(this);
						stopAnimation();
						connectionManager.stop();
					}
				} else {
					AppUtils.startConnectionActivity(this);
					stopAnimation();
					connectionManager.stop();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Notification and relaunch intents reach the running instance here; intents without extras
	 * are ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Check for state when we get notification intent
		Bundle bundle = intent.getExtras();

		// if it is a new intent, handle it.
		if (bundle != null) {
			// Connection manager may not have been created in case of battery
			// notification
			if (connectionManager != null) {

				// In state 3, a takecontrol extra or a pending app token opens TakeControl, a
				// connection extra opens the carousel, and anything else opens
				// NoConnectionActivity; request codes 5 and 6 are matched in onActivityResult.
				if (connectionManager.getState() == 3) {
					if (intent.getBooleanExtra("takecontrol", false) || FrameCodec.isWriteApptoken) {
						// clear all the pending notifications
						cancelNotifications();

						// Launch the TakeControl activity
						Intent statusIntent = new Intent(this, TakeControl.class);
						statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(statusIntent, 5);
					}
					// Launch carrousel activity if the connection is set up
					else if (intent.getBooleanExtra("connection", false)) {
						Intent statusIntent = new Intent(this, CarrouselActivity.class);
						statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(statusIntent, 6);
					} else {
						// Launch the NoConnectionActivity
						Intent statusIntent = new Intent(this, NoConnectionActivity.class);
						statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(statusIntent, 5);
					}
				} else {
					// Launch the NoConnectionActivity if the intent has no
					// connection
					if (!intent.getBooleanExtra("connection", false)) {
						Intent statusIntent = new Intent(this, NoConnectionActivity.class);
						statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(statusIntent, 5);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the shared FrameCodec counters and flags so that the next session starts with
		// sequence 0, node 0, tid byte 1 and no token or pairing flag.
		FrameCodec.sequence = 0;
		FrameCodec.nodeID = 0;
		FrameCodec.tidbyte = 1;
		FrameCodec.isWriteApptoken = false;
		FrameCodec.isBTPairedSuccess = false;
		finishing = true;

		// Unregister broadcast listeners; without an adapter onCreate returned before registering
		if (bluetoothAdapter != null) {
			this.unregisterReceiver(mReceiver);
		}

		cancelNotifications();

		// Stopping and then nulling the manager makes the next onCreate build a fresh one.
		if (connectionManager != null) {
			// Stop the Bluetooth chat services
			connectionManager.stop();
			connectionManager = null;

			// Stop demo
			DataStore.getInstance().setDemoMode(false);
		}

		deviceAddress = "dd:dd:dd:dd:dd:dd";

	}

	/*
	 * Requests the component data after a short delay when the connection manager is in state 3.
	 */
	public final void requestDelayedStatus() {
		// Only acts in state 3; after 200 ms it sends eight zero shorts with arguments 1 and 0
		// through FrontController, reading connectionManager again when the runnable runs.
		if (connectionManager.getState() == 3) {
			mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// request component data
					short[] payLoad = new short[8];
					FrontController.getInstance().sendSetAttribute(connectionManager, (byte) 1, (byte) 0, payLoad);
				}

			}, 200);
		}
	}

	// Requests the status messages from the streamer
	public static void sendStatusMessages() {
		// Nothing is sent outside state 3 or while an app token is pending; audio sources for
		// deviceAddress are loaded first.
		if ((connectionManager.getState() == 3) && !FrameCodec.isWriteApptoken) {
			DataStore.getInstance().loadAudioSource(deviceAddress);

			// Messages are queued in list order on the manager's handler thread; there are 11
			// fixed codes, with 1 added until pairing succeeds and 0 added when sendZeroMessage is
			// set, so before pairing with sendZeroMessage false, 12 messages go out.
			ArrayList messageHandles = new ArrayList<Message>();
			messageHandles.add(Message.obtain(null, 40));
			messageHandles.add(Message.obtain(null, 41));
			messageHandles.add(Message.obtain(null, 21));
			messageHandles.add(Message.obtain(null, 17));
			messageHandles.add(Message.obtain(null, 10));
			
			if (!FrameCodec.isBTPairedSuccess) {
				messageHandles.add(Message.obtain(null, 1));
			}

			if (sendZeroMessage) {
				messageHandles.add(Message.obtain(null, 0));
			}
			
			messageHandles.add(Message.obtain(null, 35));
			messageHandles.add(Message.obtain(null, 38));
			messageHandles.add(Message.obtain(null, 3));
			messageHandles.add(Message.obtain(null, 25));
			messageHandles.add(Message.obtain(null, 12));
			messageHandles.add(Message.obtain(null, 36));
			
			// send messages
			for (int i = 0; i < messageHandles.size(); i++) {
				connectionManager.handlerThread.handler.sendMessage((Message) messageHandles.get(i));
			}
		}
	}

	/**
	 * Both non-pending branches call requestDelayedStatus, which itself does nothing unless the
	 * manager is in state 3.
	 */
	public final void refreshConnection() {
		// if there is a pending connection start connection activity.
		if (connectionPending) {
			AppUtils.startConnectionActivity(this);
			stopAnimation();
		} else {
			// show take control if a token is pending
			if (FrameCodec.isWriteApptoken) {
				AppUtils.startTakeControlActivity(this);
			} else {
				startAnimation();
			}
			requestDelayedStatus();
		}
	}

	// Called when the streamer connects
	public final void onStreamerConnected() {
		// The animation stops even when no activity is current, so the splash never keeps fading
		// after a connect.
		stopAnimation();

		// only when the app has a current activity
		if ((((ConnectLineApplication) this.getApplicationContext()).getCurrentActivity() != null)) {
			// start carrousel if not connected before
			if (!FrameCodec.isBTPairedSuccess) {
				// update connectivity boolean in Framecodec to true
				FrameCodec.isBTPairedSuccess = true;
				Intent carIntent = new Intent(this, CarrouselActivity.class);
				carIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				carIntent.putExtra("connection", true);
				startActivityForResult(carIntent, 6);
			}
			BluetoothChatActivity.logEvent("StreamerConnected", true);
		}
	}

	// Listens for Bluetooth connection state changes and battery notification
	// broadcasts
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if ((device != null) && (device.getName() != null)) {
					if (device.getName().contains(AppConfig.streamerName) || device.getName().contains(AppConfig.platformName)) {
						int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);

						if (state == BluetoothAdapter.STATE_DISCONNECTED) {
							// Check if the state changed due to discovery mode
							// If not, request disconnect
							if (!bluetoothAdapter.isDiscovering()) {
								if (connectionManager != null) {
									connectionManager.stop();
								}
								stopAnimation();
							}
						} else if (state == BluetoothAdapter.STATE_CONNECTED) {
							// device is connected
							if (connectionManager != null) {
								deviceAddress = device.getAddress();

								// Same platform split as the profile listener: false up to
								// JELLY_BEAN and true afterwards.
								if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
									connectionManager.connect(device, false);
								} else {
									connectionManager.connect(device, true);
								}
							}
						}
					}
				}
			} else if (action.equals("battery_notification")) {
				notificationState = 1;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result 8 is passed on with setResult(8), so each activity in the chain finishes in turn.
		if (resultCode == 8) {
			// Exit requested
			setResult(8);
			this.finish();
			finishing = true;
		} else if (requestCode == 5) {
			// For request 5, only result 7 opens the carousel and marks pairing done; other
			// results are dropped, and every other request code goes to the superclass.
			if (resultCode == 7) {
				// Connection is back-> start the carrousel
				stopAnimation();
				Intent intent = new Intent(this, CarrouselActivity.class);
				intent.putExtra("connection", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivityForResult(intent, 6);
				FrameCodec.isBTPairedSuccess = true;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Setting the current source
	@Override
	public final void setSelectedSource(int selectedSource) {
		// Sources 11 and 110 keep the manager and only change screens, source 12 also stops the
		// manager and drops it, and other values do nothing.
		switch (selectedSource) {
			case 11:
			case 110:
				AppUtils.startConnectionActivity(this);
				stopAnimation();
				break;
			case 12:
				if (connectionManager != null) {
					connectionManager.stop();
					connectionManager = null;
				}
				AppUtils.startConnectionActivity(this);
				stopAnimation();
				break;
		}
	}

	public static void logEvent(String eventName, boolean sendSerial) {
		// No events are sent in demo mode
		DataStore.getInstance().lastEvent = eventName;
		if (!DataStore.getInstance().isDemoMode()) {
			// Get the timestamp in this format
			Long tsLong = System.currentTimeMillis() / 1000;
			String timestamp = tsLong.toString();

			// Set parameters and send event
			Map<String, String> paramsSerial = new HashMap<String, String>();

			paramsSerial.put("date", timestamp);

			if (sendSerial) {
				// The serial value is whatever DataStore.md5Hash returns.
				paramsSerial.put("serial", DataStore.getInstance().md5Hash());
			}

			BluetoothChatActivity.logEventWithParams(eventName, paramsSerial);
		}
	}

	/**
	 * The caller's map is changed in place; a date is added only when none is present, so a date
	 * set by logEvent is kept.
	 */
	public static void logEventWithParams(String eventName, Map<String, String> params) {
		DataStore.getInstance().lastEvent = eventName;

		if (!DataStore.getInstance().isDemoMode()) {
			// Set timestamp if none exists
			if (!params.containsKey("date")) {
				// Get the timestamp in this format
				Long tsLong = System.currentTimeMillis() / 1000;
				String timestamp = tsLong.toString();
				params.put("date", timestamp);
			}
			FlurryAgent.logEvent(eventName, params);
		}
	}

	/**
	 * The content intent reopens this activity as single-top, so a running instance receives it
	 * through onNewIntent.
	 */
	private void showNotification(NotificationCompat.Builder notificationBuilder, int batteryIconId) {
		// Start activity on clicking on notification
		Intent notifyIntent = new Intent(this, BluetoothChatActivity.class);
		notifyIntent.setAction(Intent.ACTION_MAIN);
		notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// Create PendingIntent
		PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(intent);

		// Get the manager instance for NOTIFICATION_SERVICE
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Publish the notification
		if (notificationState <= 0) {
			notificationManager.notify(notificationId, notificationBuilder.getNotification());
			// Set the notification state to 0: battery notification is on the
			// screen
			notificationState = 0;
		} else if (notificationState == 1) {
			if (lastBatteryStatus != batteryIconId) {
				notificationManager.notify(notificationId, notificationBuilder.getNotification());
				// Set the notification state to 0: battery notification is on
				// the screen
				notificationState = 0;
			}
		}
	}

	// Update Battery Charging Message
	public final void showChargingNotification() {
		// Skipped in demo mode and while an app token is pending, like the other two battery
		// methods.
		if (!DataStore.getInstance().isDemoMode() && !FrameCodec.isWriteApptoken) {
			// Get stored battery status
			SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
			int batteryIconId = settings.getInt("batterystatus", 0);

			Intent notifyIntent = new Intent("battery_notification");

			// All three battery methods use request code 1 with the same action and flags 0, so
			// they share one PendingIntent whose broadcast sets notificationState to 1.
			PendingIntent broadcast = PendingIntent.getBroadcast(this, 1, notifyIntent, 0);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon_batteryindicator_charging).setAutoCancel(true).setDeleteIntent(broadcast);

			notificationBuilder.setContentTitle(getString(R.string.IncomingCall_connectivitySystem));
			notificationBuilder.setContentText(getString(R.string.BatteryAlert_charging));
			showNotification(notificationBuilder, batteryIconId);
		}
	}

	// Update Full Charge Message
	public final void showFullyChargedNotification() {
		if (!DataStore.getInstance().isDemoMode() && !FrameCodec.isWriteApptoken) {
			// Get stored battery status
			SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
			int batteryIconId = settings.getInt("batterystatus", 0);

			Intent notifyIntent = new Intent("battery_notification");

			PendingIntent broadcast = PendingIntent.getBroadcast(this, 1, notifyIntent, 0);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon_batteryindicator_full).setAutoCancel(true).setDeleteIntent(broadcast);

			notificationBuilder.setContentTitle(getString(R.string.IncomingCall_connectivitySystem));
			notificationBuilder.setContentText(getString(R.string.BatteryAlert_fullyCharged));
			showNotification(notificationBuilder, batteryIconId);
		}
	}

	// Update Battery Level Message
	public final void showBatteryNotification() {
		if (!DataStore.getInstance().isDemoMode() && !FrameCodec.isWriteApptoken) {
			// Get stored battery status
			SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
			int batteryIconId = settings.getInt("batterystatus", 0);
			// A missing level defaults to 1, and 0 is raised to 1, so the message never reads 0.
			int batterylevel = settings.getInt("batterylevel", 1);

			// Set lowest to 1
			if (batterylevel == 0)
				batterylevel++;

			Intent notifyIntent = new Intent("battery_notification");

			PendingIntent broadcast = PendingIntent.getBroadcast(this, 1, notifyIntent, 0);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon_batteryindicator).setAutoCancel(true).setDeleteIntent(broadcast);

			notificationBuilder.setContentTitle(AppUtils.getAppLabel(this));
			notificationBuilder.setContentText(getString(R.string.BatteryAlert_remaining, batterylevel));
			showNotification(notificationBuilder, batteryIconId);

			ConnectLineApplication appState = ((ConnectLineApplication) this.getApplicationContext());
			// A dialog is shown only when the application reports a current activity, and that
			// activity is used as the dialog's context.
			if ((appState != null) && (appState.getCurrentActivity() != null)) {
				// An unchanged status only refreshes the text of an open dialog; a changed status
				// is recorded and either updates the open dialog or creates a new one.
				if ((lastBatteryStatus == batteryIconId)) {
					if ((batteryDialog != null) && batteryDialog.isShowing()) {
						// Update existing dialog
						batteryDialog.setMessage(getString(R.string.BatteryAlert_remaining, batterylevel));
					}
				} else {
					lastBatteryStatus = batteryIconId;
					// Create new dialog
					if ((batteryDialog != null) && batteryDialog.isShowing()) {
						batteryDialog.setMessage(getString(R.string.BatteryAlert_remaining, batterylevel));
					} else {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
							batteryDialog = new AlertDialog.Builder(appState.getCurrentActivity(), DataStore.dialogStyle).create();
						} else {
							batteryDialog = new AlertDialog.Builder(appState.getCurrentActivity()).create();
						}
						batteryDialog.setTitle(getString(R.string.BatteryAlert_title));
						batteryDialog.setMessage(getString(R.string.BatteryAlert_remaining, batterylevel));
						batteryDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.BatteryAlert_dismiss), new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								batteryDialog.dismiss();
							}
						});

						batteryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface arg0) {
								// Set the batteryDialog to null when it is
								// dismissed
								batteryDialog = null;
							}
						});
						batteryDialog.show();

					}
				}
			}
		}
	}

	/**
	 * Hides the action bar, if the theme has one, while another app holds the streamer.
	 */
	public final void hideActionBar() {
		if (getActionBar() != null) {
			getActionBar().hide();
		}
	}

	// Cancel all existing notifications
	public final void cancelNotifications() {
		// Clears lastBatteryStatus as well, so the next battery update reopens the dialog.
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		if (batteryDialog != null) {
			if (batteryDialog.isShowing()) {
				batteryDialog.dismiss();
			}
			batteryDialog = null;
		}
		lastBatteryStatus = -1;
	}

	// Start the incoming call activity
	public final void showIncomingCall() {
		if (!DataStore.getInstance().isDemoMode()) {
			Intent incomingCallIntent = new Intent(getApplicationContext(), IncomingCallActivity.class);
			// SINGLE_TOP together with REORDER_TO_FRONT brings an existing incoming-call screen
			// forward instead of stacking a new one.
			incomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(incomingCallIntent);
		}
	}

	// Clear the pending take control token
	public static void resetTakeControl() {
		FrameCodec.isWriteApptoken = false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void startShutdown(Context context) {
		Intent appIntent = new Intent(context, ShutdownActivity.class);
		// CLEAR_TASK only works together with NEW_TASK, and it leaves ShutdownActivity alone in a
		// fresh task; the flag needs HONEYCOMB, hence the annotation.
		appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(appIntent);
	}

	/**
	 * Guards stopAnimation so that repeated calls post nothing once the animation has been
	 * cleared.
	 */
	private boolean animating;

	private void startAnimation() {
		// Touches the view directly, so it must run on the UI thread; it is called from onCreate
		// and refreshConnection.
		ImageView statusView = (ImageView) findViewById(R.id.img_streamer);
		Animation fadeInOut = AnimationUtils.loadAnimation(this, R.anim.fadeinout);
		statusView.startAnimation(fadeInOut);
		animating = true;
	}

	public final void stopAnimation() {
		if (animating) {
			animating = false;
			// Posting through runOnUiThread lets the receiver, the profile listener and the
			// handler callbacks call this method from any thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView statusView = (ImageView) findViewById(R.id.img_streamer);
					statusView.clearAnimation();
				}
			});
		}
	}
}
