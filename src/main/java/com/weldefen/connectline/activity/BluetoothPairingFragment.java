/*
 * Runs a Bluetooth scan-and-pair screen that scans in repeated rounds for devices whose name,
 * address prefix and device class match, lists them, bonds the one the user picks and then
 * connects it through the A2DP profile proxy. One BroadcastReceiver, registered in onCreate,
 * drives the flow: each finished scan drops entries not seen in that round and starts another
 * while keepDiscovering is set. The receiver, a delayed timeout on the Handler and the profile
 * callback share selectedGateway, reconnectDevice and timedOutDevice, and a non-null
 * selectedGateway blocks new selections. Unless cancelled first, the timeout sends the user to the
 * system Bluetooth settings. stopPairing cancels the timeout, stops scanning and unregisters the
 * receiver, both on destroy and after a successful A2DP connect.
 */
package com.weldefen.connectline.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.ConnectLineApplication;
import com.weldefen.connectline.R;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.b.DeviceItem;
import com.weldefen.connectline.b.DeviceNameUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Listens for taps on list items through GatewaySelectionListener and for the enable button
 * through View.OnClickListener; every other input arrives as a broadcast.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class BluetoothPairingFragment extends Fragment implements View.OnClickListener, GatewaySelectionListener {
  private final String screenTag = "GuideScreenBtPairing";
  /**
   * Both drawables go to every new DeviceItem; which one is primary depends on DataStore.appTheme
   * in onCreate.
   */
  Drawable iconDrawable;
  Drawable altIconDrawable;
  /**
   * The same list instance is handed to GatewayListAdapter, so every change here must be followed
   * by adapter.notifyDataSetChanged() before it shows.
   */
  ArrayList<DeviceItem> gateways = new ArrayList<>();
  GatewayListAdapter adapter;
  /**
   * When false, a DISCOVERY_FINISHED broadcast does not start another round; only cancelDiscovery
   * clears it and only resetDiscovery sets it back.
   */
  protected boolean keepDiscovering = true;
  BluetoothAdapter bluetoothAdapter = null;
  /**
   * Set only when this fragment asked the adapter to turn on, so that the STATE_ON broadcast
   * starts a scan just in that case.
   */
  boolean enablingBluetooth = false;
  private View rootView = null;
  private Button enableButton = null;

  /**
   * The gateway being bonded or connected; while non-null, onGatewaySelected ignores taps.
   */
  DeviceItem selectedGateway = null;
  /**
   * A device unbonded on purpose; when its bond reaches BOND_NONE the receiver bonds it again.
   */
  BluetoothDevice reconnectDevice;

  TextView noGatewayText;
  /**
   * Incremented on each DISCOVERY_STARTED and stamped into DeviceItem.rank when a device is seen.
   * Example: a scan starts and the round becomes 3, so a device seen now gets rank 3, while one
   * last seen with rank 2 is removed when this scan finishes.
   */
  int discoveryRound = 0;

  private final Handler handler = new Handler();
  Runnable timeoutRunnable;
  /**
   * Used after the user picks a gateway; the 30 s bond timeout is used when a found gateway is
   * already bonded or bonding.
   */
  private final int connectTimeoutMs = 15000;
  private final int bondTimeoutMs = 30000;

  /**
   * Set by the timeout; if this device is later found again while still bonding, the receiver
   * repeats the settings fallback.
   */
  BluetoothDevice timedOutDevice = null;

  private LinearLayout enableLayout;
  private LinearLayout discoverLayout;
  private ImageView searchImage;
  private ProgressBar progressBar;
  private TextView searchingText;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Values other than 0 to 3 leave both drawables null.
    switch (DataStore.appTheme) {
      case 0:
      case 2:
        iconDrawable = getResources().getDrawable(R.drawable.splash);
        altIconDrawable = getResources().getDrawable(R.drawable.white_splash);
        break;

      case 1:
      case 3:
        iconDrawable = getResources().getDrawable(R.drawable.white_splash);
        altIconDrawable = getResources().getDrawable(R.drawable.splash);
        break;
    }

    // Register for broadcasts when a device is discovered
    IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    discoveryFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    getActivity().registerReceiver(bluetoothReceiver, discoveryFilter);

    // Register for broadcasts when a device is bonded after pairing
    IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    bondFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    bondFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    bondFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
    // The same receiver instance handles both filters, and stopPairing unregisters it with a
    // single call.
    getActivity().registerReceiver(bluetoothReceiver, bondFilter);

    // Every later Bluetooth call goes through this adapter.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_bt_discovery, container, false);

    // The adapter reports taps back to onGatewaySelected.
    adapter = new GatewayListAdapter(getActivity(), gateways);
    adapter.setSelectionListener(this);

    ListView gatewaysListView = (ListView)rootView.findViewById(R.id.list_found_gateways);
    gatewaysListView.setAdapter(adapter);

    noGatewayText = (TextView)rootView.findViewById(R.id.txt_bt_noGatewayFound);

    enableLayout = (LinearLayout)rootView.findViewById(R.id.layout_bt_enable);
    discoverLayout = (LinearLayout)rootView.findViewById(R.id.layout_bt_discover);
    searchImage = (ImageView)rootView.findViewById(R.id.img_streamer_search);
    progressBar = (ProgressBar)rootView.findViewById(R.id.progressBarConnecting);
    searchingText = (TextView)rootView.findViewById(R.id.txt_bt_searching);

    showSearchingIndicator();
    noGatewayText.setVisibility(View.GONE);

    // With Bluetooth on, enableBluetooth only starts a scan round; otherwise the enable button
    // layout is shown.
    if (isBluetoothEnabled()) enableBluetooth();
    else showBluetoothOffLayout();

    return rootView;
  }

  /**
   * Called by the list adapter on a tap. A deviceKind of 1 starts bonding and a 15 s timeout; any
   * other kind only shows the unsupported dialog, and the scan keeps running.
   */
  @Override
  public final void onGatewaySelected(DeviceItem deviceItem) {
    // disable further item selection and timeout timer until current finishes
    if (selectedGateway != null) return;

    boolean deviceIsSupportedGateway = (deviceItem.deviceKind == 1);

    if (deviceIsSupportedGateway) {
      BluetoothChatActivity.logEvent("PairingSupportedGatewaySelected", false);
      selectedGateway = deviceItem;
      // Clears keepDiscovering, so the finish broadcast does not start a new round while bonding.
      cancelDiscovery();
      // Any failure is swallowed, so the outcome arrives only through BOND_STATE_CHANGED or the
      // timeout.
      BluetoothPairingFragment.createBond(deviceItem.device);
      showConnectingProgress();
      startTimeout(connectTimeoutMs);
    } else {
      BluetoothChatActivity.logEvent("PairingUnsupportedGatewaySelected", false);
      showUnsupportedGatewayDialog(deviceItem);
    }
  }

  /**
   * With AppConfig.phoneVariant set, the message names the value
   * DeviceNameUtil.parseTrailingNumber derives from the device name and AppConfig.minimumVersion;
   * otherwise it is the generic text.
   */
  private void showUnsupportedGatewayDialog(final DeviceItem deviceItem) {
    // show firmware details when enabled, else a generic message
    String notSupported = getActivity().getString(R.string.BluetoothPairing_unsupportedGateway);
    if (AppConfig.phoneVariant) {
      String child = String.valueOf(DeviceNameUtil.parseTrailingNumber(deviceItem.device.getName()));
      notSupported = getActivity().getString(R.string.ErrorHandling_unsupportedFirmware_body, child, String.valueOf(AppConfig.minimumVersion));
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), DataStore.dialogStyle);
    builder.setTitle(getActivity().getString(R.string.BluetoothPairing_notSupported))
            .setMessage(notSupported)
            .setNeutralButton(getActivity().getString(R.string.Common_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            })
            .show();
    BluetoothChatActivity.logEvent("PairingUnsupportedGatewayInfoShown", false);
  }

  private void startTimeout(int msec) {
    // At most one timeout is pending; a second call replaces the first.
    cancelTimeout();

    // Here we start the timer that checks for bonding timeout
    timeoutRunnable = new Runnable() {
      @Override
      public void run() {
        BluetoothChatActivity.logEvent("PairingTimeot", false);
        timeoutRunnable = null; // the runnable is no longer on the handler queue
        // A gateway is still selected, so bonding or connecting did not finish in time. If this
        // fragment's activity is the foreground one, leave it and open the system Bluetooth
        // settings; otherwise finish the activity. In both cases the list is emptied and scanning
        // stopped.
        if (selectedGateway != null) {
          timedOutDevice = selectedGateway.device;
          // if this fragment is hosted by the current activity,
          // fall back to device Bluetooth settings
          ConnectLineApplication app = (ConnectLineApplication)getActivity().getApplicationContext();
          if (app.getCurrentActivity() == getActivity()) {
            BluetoothChatActivity.logEvent("PairingFallbackToDeviceBTSettings", false);
            getActivity().onBackPressed();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            if (getActivity() == null) {
              throw new IllegalStateException("Fragment " + BluetoothPairingFragment.this + " not attached to Activity");
            }
            getActivity().startActivity(intent);
          } else {
            getActivity().finish();
          }
          synchronized (this) {
            gateways.clear();
          }
          adapter.notifyDataSetChanged();
          cancelDiscovery();
        } else {
          // No gateway is selected, so the scan starts over from an empty list.
          resetDiscovery();
        }
      }
    };
    handler.postDelayed(timeoutRunnable, msec);
  }

  /**
   * Does nothing when no timeout is pending.
   */
  private void cancelTimeout() {
    // check for callback already running on the handler queue
    if (timeoutRunnable != null) {
      handler.removeCallbacks(timeoutRunnable);
      timeoutRunnable = null;
    }
  }

  /**
   * Dispatches on the broadcast action: found devices fill the list, adapter on/off switches
   * layouts, scan start/finish counts and prunes rounds, and bond and ACL changes move the pairing
   * forward or back.
   */
  private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // When discovery finds a device
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Short.MIN_VALUE stands in when the broadcast carries no signal strength.
        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

        // store gateways only
        if (device.getName() != null && device.getBluetoothClass() != null) {
          // Keeps only devices whose name contains the streamer or platform name, whose address
          // starts with the fixed prefix and whose class is a wearable headset.
          if ((device.getName().contains(AppConfig.streamerName) || device.getName().contains(AppConfig.platformName))
                  && device.getAddress().startsWith("00:19:8E")) {
            if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
              // Leaving the activity in order to go to the system Bluetooth settings
              // means that if the bonding fails and timeout is reached then a fallback
              // is initiated by a Runnable in 'startTimeout' method.
              if (timedOutDevice != null && timedOutDevice.getAddress().equals(device.getAddress())
                      && device.getBondState() == BluetoothDevice.BOND_BONDING) {

                timedOutDevice = null; // clear
                ConnectLineApplication app = (ConnectLineApplication)getActivity().getApplicationContext();
                if (app.getCurrentActivity() == getActivity()) {
                  BluetoothChatActivity.logEvent("PairingFallbackToDeviceBTSettings", false);
                  getActivity().onBackPressed();
                  Intent intentBTSettings = new Intent();
                  intentBTSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                  if (getActivity() == null) {
                    throw new IllegalStateException("Fragment " + BluetoothPairingFragment.this + " not attached to Activity");
                  }
                  getActivity().startActivity(intentBTSettings);
                } else {
                  getActivity().finish();
                }
              } else {
                // Is this gateway already in the list?
                boolean newGateway = true;
                synchronized (this) {
                  // Matches on address. A known device gets the new signal strength and the
                  // current round as rank, so the pruning at scan end keeps it; the loop does not
                  // stop early, so every entry with that address is updated.
                  for (DeviceItem item : gateways) {
                    if (item.device.getAddress().equals(device.getAddress())) {
                      // gateway found, update rssi & rank
                      item.rssi = rssi;
                      item.rank = discoveryRound;
                      newGateway = false;  // existing device
                    }
                  }

                  if (newGateway) {  // new device, add it to the list
                    DeviceItem deviceItem = new DeviceItem(device, iconDrawable, altIconDrawable, discoveryRound);

                    if (deviceItem.deviceKind == 1) {
                      BluetoothChatActivity.logEvent("PairingSupportedGatewayFound", false);

                      // new support gateway found, if previously bonded,then unpair to show as fresh gateway
                      if (device.getBondState() == BluetoothDevice.BOND_BONDED) {  // gateway was already paired before
                        if (bluetoothAdapter.getBondedDevices().contains(device)) {  // gateway already bonded
                          // show 'connecting' right away, before calling startTimeout!
                          showConnectingProgress();
                          startTimeout(bondTimeoutMs);
                          selectedGateway = deviceItem;
                          // remember the device that we need to reconnect after unpairing
                          reconnectDevice = device;
                          cancelDiscovery();
                          BluetoothPairingFragment.removeBond(device);
                        }
                      } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        // show 'connecting' right away, before calling startTimeout!
                        showConnectingProgress();
                        startTimeout(bondTimeoutMs);
                        selectedGateway = deviceItem;
                      }
                    } else {
                      BluetoothChatActivity.logEvent("PairingUnsupportedGatewayFound", false);
                      // Shown only when the entry is first added, but a pruned device that is
                      // found again is added again.
                      showUnsupportedGatewayDialog(deviceItem);
                    }
                    // Every new matching device is listed, supported or not.
                    gateways.add(deviceItem);
                  }
                }
                updateNoGatewayView();
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
      }
      // When bluetooth is turned on/off
      else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        // STATE_ON starts a scan only when this fragment requested it; STATE_OFF shows the enable
        // layout and empties the list.
        if (state == BluetoothAdapter.STATE_ON) {
          // called also when 'enableButton' pressed
          if (enablingBluetooth) {
            enablingBluetooth = false;
            bluetoothAdapter.startDiscovery();
          }
        } else if (state == BluetoothAdapter.STATE_OFF) {
          showBluetoothOffLayout();
          synchronized (this) {
            gateways.clear();
          }
          adapter.notifyDataSetChanged();
        }
      }
      // When discovery starts
      else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
        // Checked before the increment. From 0, the first two starts make the round 1 and 2; the
        // third start sees 2 > 1, so the message appears only after two full rounds found nothing.
        if (gateways.size() == 0 && discoveryRound > 1) {
          noGatewayText.setVisibility(View.VISIBLE);
          BluetoothChatActivity.logEvent("PairingNoGatewayFound", false);
        }
        discoveryRound++;
      }
      // When discovery stops
      else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        if (keepDiscovering) {  // remove outdated gateways
          synchronized (this) {
            // Removes entries not seen during the round just finished (rank below the current
            // round); going backwards keeps the indexes still to visit unshifted.
            for (int i = gateways.size() - 1; i >= 0; i--) {
              if (gateways.get(i).rank < discoveryRound) {
                gateways.remove(i);
              }
            }
          }

          // continue next round
          if (isBluetoothEnabled()) {
            // Starts the next round, so scanning loops until keepDiscovering is cleared.
            enableBluetooth();
          } else {
            showBluetoothOffLayout();
          }
        } else {  // don't start searching again
          updateNoGatewayView();
        }
        adapter.notifyDataSetChanged();
      }

      // When pairing completed
      else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        // Both states default to BluetoothDevice.ERROR when absent, which matches none of the
        // branches below.
        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
        adapter.notifyDataSetChanged();  // Now we can update the visual state of the GW list items

        if (bondState == BluetoothDevice.BOND_BONDED && prevBondState == BluetoothDevice.BOND_BONDING) {
          BluetoothChatActivity.logEvent("PairingGatewayPaired", false);
          // The proxy arrives later in profileListener, which connects the selected gateway.
          bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
        } else if (bondState == BluetoothDevice.BOND_BONDING && prevBondState == BluetoothDevice.BOND_NONE) {
          // bond state went from 'not bonded' to 'bonding'
        } else if (bondState == BluetoothDevice.BOND_NONE) {
          // bond state changed to 'not bonded', remove it
          BluetoothDevice bondedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

          // a gateway that was unpaired on purpose is paired again
          if (reconnectDevice != null && reconnectDevice.getAddress().equals(bondedDevice.getAddress())) {
            reconnectDevice = null;  // clear
            // reconnectDevice is already cleared, so a later BOND_NONE for this device counts as
            // failure through the selectedGateway branch.
            BluetoothPairingFragment.createBond(bondedDevice);
          } else if (selectedGateway != null && bondedDevice.getAddress().equals(selectedGateway.device.getAddress())) {
            BluetoothChatActivity.logEvent("PairingFailed", false);
            resetDiscovery();
            showSearchingIndicator();
          }
        }
      }
      else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Losing the link to the selected gateway abandons the pairing and restarts the search.
        if (selectedGateway != null && device.getAddress().equals(selectedGateway.device.getAddress())) {
          resetDiscovery();
        }
      }
    }
  };

  /**
   * Calls removeBond by reflection and swallows any exception; the result shows only in bond-state
   * broadcasts.
   */
  private static void removeBond(BluetoothDevice btDevice) {
    try {
      Method m = btDevice.getClass().getMethod("removeBond", (Class[])null);
      m.invoke(btDevice, (Object[])null);
    } catch (Exception e) {
    }
  }

  /**
   * Calls createBond by reflection and swallows any exception, so the caller learns the outcome
   * only from broadcasts or the timeout.
   */
  private static void createBond(BluetoothDevice btDevice) {
    try {
      Method m = btDevice.getClass().getMethod("createBond", (Class[])null);
      m.invoke(btDevice, (Object[])null);
    } catch (Exception e) {
    }
  }

  /**
   * Undoes a partial pairing: removes the bond of reconnectDevice (after an adapter off/on request
   * on API 21 and above) or else of the selected gateway. It then clears the selection and list
   * and scans again.
   */
  final void resetDiscovery() {
    if (reconnectDevice != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        bluetoothAdapter.disable();
        bluetoothAdapter.enable();
      }
      BluetoothPairingFragment.removeBond(reconnectDevice);
      reconnectDevice = null;
    } else if (selectedGateway != null) {
      BluetoothPairingFragment.removeBond(selectedGateway.device);
    }
    selectedGateway = null;
    synchronized (this) {
      gateways.clear();
    }
    adapter.notifyDataSetChanged();

    // Set before scanning again, so the next finish broadcast goes on to another round.
    keepDiscovering = true;
    if (isBluetoothEnabled()) {
      enableBluetooth();
    } else {
      showBluetoothOffLayout();
    }
  }

  final void cancelDiscovery() {
    // keepDiscovering changes only when a scan is actually running; if none is, the flag stays as
    // it was.
    if (bluetoothAdapter.isDiscovering()) {
      keepDiscovering = false;
      bluetoothAdapter.cancelDiscovery();
    }
  }

  final void showBluetoothOffLayout() {
    BluetoothChatActivity.logEvent("PairingBluetoothIsOff", false);
    // The button is looked up and wired once, on first use.
    if (enableButton == null) {
      enableButton = (Button)rootView.findViewById(R.id.btn_bt_enable);
      enableButton.setOnClickListener(this);
    }
    enableLayout.setVisibility(View.VISIBLE);
    discoverLayout.setVisibility(View.GONE);
  }

  /**
   * With Bluetooth off it requests power-on and sets enablingBluetooth, so the STATE_ON broadcast
   * starts the scan. With it on it starts a scan at once; a false return is only logged.
   */
  final void enableBluetooth() {
    if (!isBluetoothEnabled()) {
      bluetoothAdapter.enable();
      enablingBluetooth = true;
    } else {
      if (!bluetoothAdapter.startDiscovery()) {
        BluetoothChatActivity.logEvent("PairingTurningOnBluetoothFailed", false);
      }
    }
    enableLayout.setVisibility(View.GONE);
    discoverLayout.setVisibility(View.VISIBLE);
    updateNoGatewayView();
  }

  final void updateNoGatewayView() {
    // searching animation plus search message if no gateways discovered
    if (gateways.size() == 0) {
      searchImage.setVisibility(View.VISIBLE);
      Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeinout);
      searchImage.startAnimation(anim);
      showSearchingIndicator();
    } else {
      searchImage.setVisibility(View.GONE);
      searchImage.clearAnimation();
      noGatewayText.setVisibility(View.GONE);
    }
  }

  /**
   * INVISIBLE keeps the text's layout space, so the layout does not shift while connecting.
   */
  final void showConnectingProgress() {
    progressBar.setVisibility(View.VISIBLE);
    searchingText.setVisibility(View.INVISIBLE);
  }

  final void showSearchingIndicator() {
    progressBar.setVisibility(View.GONE);
    searchingText.setVisibility(View.VISIBLE);
  }

  @Override
  public final void onClick(View v) {
    switch (v.getId()) {
      case (R.id.btn_bt_enable): {
        enableBluetooth();
        break;
      }
    }
  }

  /**
   * Detaches the adapter listener before stopPairing, so list taps no longer reach this fragment.
   */
  @Override
  public final void onDestroy() {
    super.onDestroy();
    adapter.setSelectionListener(null);
    adapter = null;
    stopPairing();
  }

  /**
   * Runs on destroy and after a successful A2DP connect, so it may run twice; the second
   * unregister throws IllegalArgumentException, which the catch absorbs.
   */
  private void stopPairing() {
    cancelTimeout();
    cancelDiscovery();
    // dynamically registered receivers must be unregistered to avoid having the receivers leak
    profileListener = null;
    try {
      getActivity().unregisterReceiver(bluetoothReceiver);
    } catch (IllegalArgumentException e) {
    } // receiver may already be unregistered
  }

  /**
   * Returns a boxed value; callers unbox it in their if tests.
   */
  final Boolean isBluetoothEnabled() {
    Boolean enabled = bluetoothAdapter.isEnabled();
    return enabled;
  }

  /**
   * Handles only A2DP; the proxy is closed right after onA2dpServiceConnected returns.
   */
  BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      if (profile == BluetoothProfile.A2DP) {
        onA2dpServiceConnected((BluetoothA2dp)proxy);
        // Closed on every path, whether or not the gateway could be connected
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
      }
    }

    @Override
    public void onServiceDisconnected(int profile) {
    }
  };

  /**
   * Connects the selected gateway through the A2DP connect method, looked up by reflection. If the
   * method is missing, it returns with the selection and timeout left in place. The bonded-device
   * set is searched by address; a missing entry restarts the search. On success stopPairing
   * cancels the timeout, and an exception from the call leaves the timeout to act.
   */
  public final void onA2dpServiceConnected(BluetoothA2dp a2dp) {
    if (selectedGateway != null) {
      Method connect = null;
      try {
        connect = BluetoothA2dp.class.getDeclaredMethod("connect", new Class[]{BluetoothDevice.class});
      } catch (NoSuchMethodException e) {
        return;
      }

      BluetoothDevice gatewayDevice = null;
      for (BluetoothDevice bondedDevice : bluetoothAdapter.getBondedDevices()) {
        if (bondedDevice.getAddress().equals(selectedGateway.device.getAddress())) {
          gatewayDevice = bondedDevice;
          break;
        }
      }

      if (gatewayDevice == null) {  // 'selectedGateway.device' no longer paired, abort pairing by clearing gateway list and starting fresh
        resetDiscovery();
        return;
      }
      try {
        connect.invoke(a2dp, gatewayDevice);
        BluetoothChatActivity.logEvent("PairingGatewayConnectedAsA2DP", false);
        stopPairing();
      } catch (Exception e) {
      }
    } else {  // no gateway selected
      // No gateway is selected, so the search restarts from an empty list.
      resetDiscovery();
    }
  }
}
