/*
 * Drives one Bluetooth receipt printer from an Android app through a single enum instance that
 * owns the connection threads, the connection state and the callbacks to the app. initService gets
 * the adapter and restores the saved printer address from shared preferences. It then either asks
 * the user to turn Bluetooth on or starts listening and connects; the host activity must forward
 * onActivityResult, onActivityResume, onActivityPause and onActivityDestroy to keep this going.
 * Every print call ends in write, which hands bytes to the ConnectedThread only in
 * STATE_CONNECTED, or, in batch mode, appends them to batchBuffer for batchPrint to send as one
 * array. Images, rendered text, QR codes and barcodes become bitmaps that ImageFactory converts;
 * they go out as a header, a short pause and the data. State changes, status text and result codes
 * reach the app through the Messenger given to initService, which is dropped after its first
 * RemoteException.
 */
package com.melvaren.btp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public enum CieBluetoothPrinter {

    /**
     * The only instance, so every caller shares one connection, one state, one batch buffer and
     * one Messenger.
     */
    INSTANCE;

    // Device chooser used to pick the printer
    private DeviceScanner chooser = DeviceScanner.INSTANCE;

    /**
     * Connection states kept in state and sent as arg1 of MESSAGE_STATE_CHANGE; only setState,
     * setListenState and resetFields change state.
     */
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote device
    /**
     * Message types sent to the bound activity
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * These numbers become Message.what, and the result codes below (10 to 12) use the same field,
     * so the two sets must not overlap.
     */
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_STATUS = 5;
    /**
     * Result codes sent to the bound activity
     */
    public static final int PRINT_COMPLETE = 10;
    /**
     * Sent by sendResultCode as a Message whose what is the code itself; it carries no other data.
     */
    public static final int PRINTER_DISCONNECTED = 11;
    public static final int PRINTER_CONNECTION_CLOSED = 12;
    /**
     * Keys sent to the Bound Activity
     */
    public static final String DEVICE_NAME = "device_name";
    /**
     * Bundle key under which sendStatusText puts the status string of a MESSAGE_STATUS message.
     */
    public static final String STATUS_TEXT = "status_text";

    /**
     * public attributes
     */
    public String preferredDeviceName = "";

    /**
     * private static final constants
     */
    static final String NAME = "CIE-BTP";
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Values of printerStatus: BTP_NONE before initialization or after closeService, BTP_BT_ON
     * once Bluetooth is known to be enabled; connect and disconnect calls return early unless it
     * is BTP_BT_ON.
     */
    private static final int BTP_NONE = 0;
    private static final int BTP_BT_ON = 1;
    // Printer Constants
    private static final int TWO_INCH_PRINTER = 384;
    /**
     * Printable widths in dots, chosen by setPrinterWidth and passed to ImageFactory as the
     * maximum image width.
     */
    private static final int THREE_INCH_PRINTER = 576;
    private static final int FOUR_INCH_PRINTER = 832;
    /**
     * Width of the 360 by 360 size that printQRcode asks the QR encoder for.
     */
    private static final int WIDTH = 360;
    /**
     * Opaque white and opaque black in Android ARGB form, used to turn a BitMatrix into pixels.
     */
    private static final int WHITE = 0XFFFFFFFF;
    private static final int BLACK = 0XFF000000;
    /**
     * Command sequences sent unchanged by the setter methods below; in batch mode each byte is
     * appended to batchBuffer instead of being written.
     */
    private static byte[] BTPC_PRINT_LINE_FEED = {0x0a};
    private static byte[] ALIGNMENT_LEFT = {0x1b, 0x61, 0x00};
    private static byte[] ALIGNMENT_CENTER = {0x1b, 0x61, 0x01};
    private static byte[] ALIGNMENT_RIGHT = {0x1b, 0x61, 0x02};
    private static byte[] FOND_SIZE_LOW = {0x1D, 0x44, 0x00};
    private static byte[] FOND_SIZE_NORMAL = {0x1D, 0x44, 0x01};
    private static byte[] FOND_SIZE_HIGH = {0x1D, 0x44, 0x03};
    private static byte[] LINE_FEED = {0x1B, 0x64, 0x01};
    private static byte[] REVERSE_LINE_FEED = {0x1B, 0x65, 0x01};
    private static byte[] RESET_PRINTER = {0x1B, 0x40};
    private static byte[] STYLE_FIXEDSYS = {0x1B, 0X30};
    private static byte[] STYLE_COURIER = {0x1B, 0X31};
    private static byte[] STYLE_HINDI = {0x1B, 0X32};
    private static byte[] PRINTER_TEST = {0X1D, 0X41};
    private static byte[] FOND_SMALL = {0X1D, 0X21, 0X01};
    private static byte[] FOND_MEDIUM = {0X1D, 0X21, 0X13};
    private static byte[] FOND_LARGE = {0X1D, 0X21, 0X25};
    private static byte[] FOND_XLARGE = {0X1D, 0X21, 0X37};
    private static byte[] TAB = {0x09};
    /**
     * The three status queries below are always written at once, even in batch mode.
     */
    private static byte[] BATTERY_STATUS = {0X1B, 0X79};            // battery status query
    private static byte[] PLATTEN_STATUS = {0X1B, 0X70};            // platen (head) status query
    private static byte[] PAPER_STATUS = {0X1B, 0X50};                // paper status query
    private static byte[] BOLD = {0x1B, 0X45, 0X01};
    private static byte[] REGULAR = {0x1B, 0X45, 0X00};

    /**
     * Serial Port Profile UUID
     */
    static final UUID BT_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set by initService; when Bluetooth is off it must be an Activity because initService casts
     * it to start the enable request.
     */
    private Context mContext;

    /**
     * Null until initService runs and again after resetFields; connectToPrinter and connectDevice
     * use it to look up a device by address.
     */
    BluetoothAdapter bluetoothAdapter = null; // Local Bluetooth Adapter or radio
    private AcceptThread acceptThread;
    /**
     * Reset to 512 by resetFields and not read elsewhere in this class.
     */
    int maxChunkSize = 512;
    /**
     * printDirect sets this to 60 and saveImage to 125 before each send; resetFields restores 60.
     */
    int printDensity = 60;
    /**
     * When true, onActivityPause and onActivityResume leave the connection alone.
     */
    boolean keepConnected = false;
    /**
     * Set while a device picked from the scan list is pairing; cleared when that printer is bonded.
     */
    boolean pairingPending = false;
    // Printing
    ArrayBlockingQueue pendingQueue = new ArrayBlockingQueue(1);
    /**
     * At most one of each connection thread is held; start, onConnectionEstablished, connectDevice
     * and stop cancel the old one before replacing or clearing it.
     */
    ConnectThread connectThread;
    SharedPreferences preferences;
    /**
     * Read and written under this object's lock through getState and setState.
     */
    int state;
    /**
     * Holds BTP_NONE or BTP_BT_ON; initService uses a non-zero value to detect a second call.
     */
    private int printerStatus = BTP_NONE; // DISCONNECTED
    private String printerStatusMessage;
    /**
     * Set only by the two-argument initService; resetFields does not clear it, so callbacks keep
     * going to the same Messenger across closeService and a later initService.
     */
    private Messenger messenger = null; /* Messenger to the bound activity for callbacks */
    private ConnectedThread connectedThread;
    private int width = TWO_INCH_PRINTER;
    /**
     * Holds one boxed Byte per command byte while batchMode is on; batchPrint flattens and empties
     * it.
     */
    private List<Byte> batchBuffer = new ArrayList<>();
    private boolean batchMode = false;

    /********************************************************************************************************************
     *
     *								Service Life Cycle Management
     *
     *******************************************************************************************************************/

    /**
     * Service Initialization
     *
     * @param handler Messenger that receives result messages from the Bluetooth Printer Service
     */
    // @returns Boolean based on result of initialization
    public final boolean initService(Context AppContext,Messenger handler) {
        // Rejects a null Messenger before storing it, so every callback in this class goes to a
        // non-null handler until a RemoteException clears it.
        DebugLog.logTrace();
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be Null");
        }
        this.messenger = handler;
        return this.initService(AppContext);
    }

    /**
     * Helper function used to initialize the Bluetooth Printer Service
     */
    // @returns Boolean based on result of initialization
    public final boolean initService(Context AppContext) {
        // A second call while printerStatus is BTP_BT_ON only posts a status message and returns
        // true; closeService must run first to re-initialize.
        DebugLog.logTrace();
        if (printerStatus != BTP_NONE) {
            setStatusMessage("Bluetooth Printer is already initialized - " + printerStatus);
            return true;
        }
        // validate the parameters
        if (AppContext == null) {
            // Thrown before any field changes, so a bad call leaves the previous state as it was.
            throw new IllegalArgumentException("Context cannot be Null");
        }
        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (null == bluetoothAdapter) {
            // The stored context stays untouched when the device has no Bluetooth adapter.
            throw new BluetoothNotSupportedException();
        }
        // The preferences come from the application context, but mContext itself keeps the
        // caller's context, which the enable-request branch needs as an Activity.
        mContext = AppContext;
        // indicate that we are currently disconnected
        printerStatus = BTP_NONE;
        // get the shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // Get the saved Device Name
        preferredDeviceName = preferences.getString("mBtpDeviceName", "");
        // The saved value is the string later passed to getRemoteDevice, so it holds a Bluetooth
        // address; an empty string means no saved printer.
        DebugLog.logTrace(preferredDeviceName);
        // we're doing nothing
        state = STATE_NONE;
        // The device chooser gets the same context, so showDeviceList can open it later.
        chooser.setContext(mContext);
        setStatusMessage("Bluetooth Printer is initialized OK");
        // Check to see whether Bluetooth is enabled
        if (!bluetoothAdapter.isEnabled()) {
            // Set before the system enable dialog opens, so the onActivityPause that the dialog
            // causes does not disconnect; onActivityResume clears it.
            enablingBluetooth = true;
            // Bluetooth is not enabled. Request the user to enable it
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            // BT is ON and ready
            printerStatus = BTP_BT_ON;
            // We want to listen/wait for connection from a Bluetooth printer
            start();
            // set up connection
            connectToPrinter();
        }
        // Returns true whether or not a connection was started; progress arrives through the
        // Messenger.
        return true;
    }

    /**
     * The host activity must forward its onActivityResult here; act is used only to open the
     * device chooser when no printer has been saved.
     */
    public final void onActivityResult(int requestCode, int resultCode, Activity act) {
        DebugLog.logTrace();
        switch (requestCode) {

            // Only the enable-Bluetooth request is handled; any other request code falls through
            // the switch unchanged.
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
                    printerStatus = BTP_BT_ON;
                    // check for a saved preferred printer
                    if (preferredDeviceName.length() > 0) {
                        // Goes straight to connectDevice without start(), so no accept thread runs
                        // for this path unless one was started before.
                        connectToPrinter();
                    } else {
                        // there is no printer preference yet
                        // show list of available bluetooth devices
                        showDeviceList(act);
                    }
                } else {
                    // printerStatus stays BTP_NONE, so later connect calls return at once until
                    // initService runs again.
                    setStatusMessage("Bluetooth not enabled, permission denied");
                }
                // Bluetooth was off at initService time, so state is still STATE_NONE here.
                break;
        }
    }

    /********************************************************************************************************************
     *
     *								Getters and Setters
     *
     *******************************************************************************************************************/
    public final synchronized int getState() {
        // Synchronized so that a value written by setState on a connection thread is seen by the
        // calling thread.
        DebugLog.logTrace();
        return state;
    }

    /**
     * Printer Status getter
     */
    // @returns int
    public final int getPrinterStatus() {
        // Unsynchronized read of BTP_NONE or BTP_BT_ON.
        DebugLog.logTrace();
        return printerStatus;
    }

    /**
     * Printer Status Message getter
     */
    // @returns String
    public final String getPrinterStatusMessage() {
        // Last text passed to setStatusMessage; empty after resetFields.
        DebugLog.logTrace();
        return printerStatusMessage;
    }

    /********************************************************************************************************************
     *
     *								Service Cleanup and Misc Functions
     *
     *******************************************************************************************************************/

    /**
     * Cleanup and closure of printer service
     */
    public final void closeService() {
        // Threads are stopped only when Bluetooth was on; the fields are reset in both cases, so
        // initService can run again afterwards.
        DebugLog.logTrace();
        if (printerStatus > 0) {
            // stop also sends PRINTER_CONNECTION_CLOSED to the activity, because resetFields does
            // not clear the Messenger.
            stop();
        }
        // reset class fields
        resetFields();
    }

    /**
     * Only switches DebugLog tracing; no printer state changes.
     */
    public final void setDebugService(boolean sDebug) {
        DebugLog.setDebugMode(sDebug);
        if (sDebug) {
            DebugLog.logTrace("Bluetooth Printer Service Debug - ON");
        } else {
            DebugLog.logTrace("Bluetooth Printer Service Debug - OFF");
        }
    }

    /**
     * Class Members initialization
     */
    CieBluetoothPrinter() {
        // Runs once, when the enum constant is created; instance field initializers have already
        // run by then.
        resetFields();
    }

    /**
     * Reset the class members to their default values
     */
    private void resetFields() {
        // Returns every connection field to its start value so initService can begin again;
        // messenger, batchBuffer and enablingBluetooth keep their values.
        DebugLog.logTrace("initClassMembers");
        // Default values
        maxChunkSize = 512;
        printDensity = 60;
        width = TWO_INCH_PRINTER;
        // Clearing the thread fields does not cancel the threads, so callers stop them first, as
        // closeService does.
        bluetoothAdapter = null;
        acceptThread = null;
        connectThread = null;
        connectedThread = null;
        batchMode = false;
        state = STATE_NONE;
        mContext = null;
        preferredDeviceName = "";
        // indicate that we are currently disconnected
        printerStatus = BTP_NONE;
        printerStatusMessage = "";
        keepConnected = false;
    }

    /**
     * Set the current state of the printer connection
     *
     * @param gotState An integer defining the current connection state
     */
    final synchronized void setState(int gotState) {
        // Synchronized with getState and the connection methods, so state changes in a single
        // order and each change is reported once.
        DebugLog.logTrace("conn state" + state + " -> " + gotState);
        state = gotState;
        // Send the state Message Type (MESSAGE_STATE_CHANGE) back to the bound Activity
        if (messenger != null) {
            try {
                // arg1 carries the new state and arg2 is always -1.
                messenger.send(Message.obtain(null, MESSAGE_STATE_CHANGE, gotState, -1));
            } catch (RemoteException e) {
                DebugLog.logException("setState", e);
                // After one failed send, every later callback is skipped because each checks
                // messenger for null.
                messenger = null;
            }
        }
    }

    /**
     * Set the current state of the printer connection to STATE_LISTEN without informing the activity
     */
    final synchronized void setListenState() {
        // Same change as setState(STATE_LISTEN) but no MESSAGE_STATE_CHANGE is sent.
        DebugLog.logTrace("conn state" + state + " -> " + STATE_LISTEN);
        state = STATE_LISTEN;
    }

    /**
     * Set the current status message for the printer.
     *
     * @param gotMessage A String defining the current status message
     */
    private void setStatusMessage(String gotMessage) {
        // Stored first, so getPrinterStatusMessage returns the new text even when no Messenger is
        // set.
        printerStatusMessage = gotMessage;
        // send the status text to the bound activity
        sendStatusText(gotMessage);
    }

    /**
     * Returns false and keeps the current width when the value has no case; each handled case
     * updates the local width and ImageFactory's maximum image width together.
     */
    public final boolean setPrinterWidth(PrinterWidth printerWidth) {
        switch (printerWidth) {
            // PRINT_WIDTH_48MM maps to 384 dots, PRINT_WIDTH_72MM to 576, PRINT_WIDTH_104MM to
            // 832.
            case PRINT_WIDTH_48MM: //384
                width = TWO_INCH_PRINTER;
                ImageFactory.setMaxImgPrintWidth(width);
                break;
            case PRINT_WIDTH_72MM: //576
                width = THREE_INCH_PRINTER;
                ImageFactory.setMaxImgPrintWidth(width);
                break;
            case PRINT_WIDTH_104MM: //832
                width = FOUR_INCH_PRINTER;
                ImageFactory.setMaxImgPrintWidth(width);
                break;
            default:
                return false;
        }
        return true;
    }

    /**********************************************************************************************************************************************************************
     *
     *								Services for All
     *
     **********************************************************************************************************************************************************************/

    /**
     * Start the service. Specifically start AcceptThread to begin a
     * session in listening (server) mode.
     */
    final synchronized void start() {
        // Called with the lock held, so connect and cancel steps cannot interleave with
        // onConnectionEstablished or stop.
        DebugLog.logTrace();
        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // Start the thread to listen on a BluetoothServerSocket
        if (acceptThread == null) {
            // An accept thread that is already running is kept, so repeated calls do not start a
            // second listener.
            acceptThread = new AcceptThread(this);
            acceptThread.start();
        }
        // Reports STATE_LISTEN even if a connection had just been cancelled.
        setState(STATE_LISTEN);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    final synchronized void onConnectionEstablished(BluetoothSocket socket, BluetoothDevice device) {
        // Synchronized, so the thread fields are not replaced by a concurrent start or
        // connectDevice while the new connection is installed.
        String addr = device.getAddress();
        DebugLog.logTrace("bluetooth connection established to : " + addr);
        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // Cancel the accept thread because we only want to connect to one device
        if (acceptThread != null) {
            // Listening stops while connected; start() or connectToPrinter(String) creates a new
            // accept thread later.
            acceptThread.cancel();
            acceptThread = null;
        }
        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(this, socket);
        connectedThread.start();

        // Send the name of the connected device back to the bound Activity
        if (messenger != null) {
            // The device name goes to the activity before MESSAGE_STATE_CHANGE, so a handler that
            // reacts to STATE_CONNECTED already has the name.
            try {
                Bundle bundle = new Bundle();
                bundle.putString(DEVICE_NAME, device.getName());
                Message msg = Message.obtain(null, MESSAGE_DEVICE_NAME);
                msg.setData(bundle);
                messenger.send(msg);
            } catch (RemoteException e) {
                messenger = null;
            }
        } else {
            DebugLog.logTrace("messenger is null");
        }
        // Only from here on does write pass data through; anything written earlier is dropped with
        // PRINTER_CONNECTION_CLOSED.
        setState(STATE_CONNECTED);
    }

    /**
     * Start the ConnectThread to initiate a bluetoothDevice connection
     *
     * @param device The BluetoothDevice to connect
     */
    private synchronized void connectDevice(BluetoothDevice device) {
        // Cancel any thread attempting to make a connection
        if (state == STATE_CONNECTING) {
            // A pending attempt is cancelled only while state is STATE_CONNECTING; in other states
            // the connectThread reference is simply replaced below.
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }
        // Cancel any connectedThread currently running a connection
        if (connectedThread != null) {
            // An open connection is closed before a new one is attempted, so at most one printer
            // is connected.
            connectedThread.cancel();
            connectedThread = null;
        }
        // Start the thread to connect with the given device
        connectThread = new ConnectThread(this, device);
        connectThread.start();
        // The state becomes CONNECTING after the thread starts; the thread leads to
        // onConnectionEstablished, which sets STATE_CONNECTED.
        setState(STATE_CONNECTING);
    }

    /**
     * Stop all threads
     */
    private synchronized void stop() {
        // Cancels all three threads, unlike start(), which keeps the accept thread.
        DebugLog.logTrace("stop");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        setState(STATE_NONE);
        // Sent on every stop, so the activity gets this code for closeService,
        // disconnectFromPrinter and the lifecycle calls alike.
        sendResultCode(PRINTER_CONNECTION_CLOSED);
    }

    /**
     * Write data to the connected printer
     *
     * @param got byte[] to be written
     */
    private void write(byte[] got) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // The state check and the read of connectedThread happen under the lock, so the thread
            // taken cannot be one that a concurrent stop has already cleared.
            DebugLog.logTrace("write data : " + DebugLog.bytesToHex(got));
            if (state != STATE_CONNECTED) {
                // Data sent while not connected is dropped, not queued; the caller learns of it
                // only through this result code.
                sendResultCode(PRINTER_CONNECTION_CLOSED);
                return;
            } else {
                // The socket write runs after the lock is released, so a slow transfer does not
                // block setState or the connect methods on other threads.
                r = connectedThread;
            }
        }
        // Perform the write unsynchronized
        r.write(got);
    }

    /**
     * Send a Status message to the bound activity
     *
     * @param gotString Status Message
     */
    private void sendStatusText(String gotString) {
        // Silently does nothing without a Messenger.
        DebugLog.logTrace();
        // generate message
        if (messenger != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString(STATUS_TEXT, gotString);
                Message message = Message.obtain(null, MESSAGE_STATUS);
                message.setData(bundle);
                messenger.send(message);
            } catch (RemoteException e) {
                // Shares the rule of setState: the first RemoteException turns off all further
                // callbacks.
                messenger = null;
            }
        }
    }

    /**
     * Send a result code to the bound activity
     *
     * @param resultCode the result code
     */
    private void sendResultCode(int resultCode) {
        DebugLog.logTrace();
        // generate message
        if (messenger != null) {
            // Zero or negative codes are never sent.
            if (resultCode > 0) {
                try {
                    Message message = Message.obtain(null, resultCode);
                    messenger.send(message);
                } catch (RemoteException e) {
                    messenger = null;
                }
            }
        }
    }

    public final void disconnectFromPrinter() {
        // Returns without action before initialization or when the enable request was refused.
        if (printerStatus != BTP_BT_ON) {
            /* Bluetooth is not on */
            return;
        }
        // Check to see if there is an open or pending connection
        if (getState() == STATE_CONNECTED || getState() == STATE_CONNECTING) {
            // Then, disconnect
            stop();
        }
    }


    /** Print Unicode text as an image. **/
    public final boolean printUnicodeText(String text) {
        // Defaults are black text at size 32 with ALIGN_NORMAL; the three-argument overload does
        // the work.
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(32);
        return printUnicodeText(text,Layout.Alignment.ALIGN_NORMAL,textPaint);

    }

    /**
     * Renders the whole string into one bitmap, so any script the TextPaint can draw prints,
     * without relying on the printer's own fonts.
     */
    public final boolean printUnicodeText(String text, Layout.Alignment textAlignment, TextPaint textAsBitmapPaint) {
        DebugLog.logTrace();
        // make sure there is text to print
        if (null == text || text.length() == 0) {
            // Null and empty text both return false with a status message, before the connection
            // is checked.
            setStatusMessage("No text to print");
            return false;
        }
        // are we connected?
        int currentState = getState();
        // Checking here lets an unconnected call fail before the bitmap is rendered.
        if (currentState != STATE_CONNECTED) {
            setStatusMessage("Not connected to any bluetooth printer");
            return false;
        }
        Bitmap imgBmp = ImageFactory.createTextBitmap(text, textAlignment, textAsBitmapPaint);
        int w = imgBmp.getWidth();
        int h = imgBmp.getHeight();
        DebugLog.logTrace("w " + w + " h " + h);
        // printDirect works on its own copy, so the rendered bitmap can be recycled right after it
        // returns.
        printDirect(imgBmp, true, 0);
        imgBmp.recycle();
        return true;
    }

    /**
     * Batch Mode Print Functions
     */

    public final void setPrintMode(int mode){
        // 0 turns batch mode off and 1 turns it on with an empty buffer; other values change
        // nothing. Turning it off leaves buffered bytes in place until the next switch to 1.
        switch (mode){
            case 0:
                batchMode = false;
                break;
            case 1:
                batchMode = true;
                batchBuffer.clear();
                break;
        }
    }

    /**
     * Returns false and sends nothing when batch mode is off or the buffer is empty; otherwise
     * every buffered byte goes out in a single write.
     */
    public final boolean batchPrint(){
        if (batchMode){
            if (batchBuffer.size() > 0){
                // Each boxed byte is unboxed into one array in insertion order; for example,
                // setAlignmentCenter and then printTextLine("AB") give the three alignment bytes
                // followed by the bytes of "AB".
                byte[]  sendBuffer = new byte[batchBuffer.size()];
                for (int i=0; i<batchBuffer.size(); i++){
                    sendBuffer[i] = batchBuffer.get(i);
                }
                write(sendBuffer);
                // The buffer is cleared even when write dropped the data because the printer was
                // not connected.
                batchBuffer.clear();
                return true;
            }
        }
        return false;
    }

    /**
     * Print a String to the bluetooth Printer
     *
     * @param gotText text to print
     */
    // @returns Boolean based on success/failure code
    public final boolean printTextLine(String gotText) {
        // Empty text returns false; a null argument throws before this check.
        if (gotText.length() <= 0) {
            return false;
        }
        // Uses the platform default charset; printUnicodeText is the path for text outside it.
        byte[] sendData = gotText.getBytes();
        if (batchMode){
            for (byte b : sendData){
                batchBuffer.add(b);
            }
        }
        else {
            write(sendData);
        }
        return true;
    }

    /**
     * Set the Alignment of Text(centre)
     */
    // @returns Boolean based on success/failure code
    public final boolean setAlignmentCenter() {

        // Every setter from here on follows the same pattern: append to batchBuffer in batch mode,
        // or write now, and always return true; the return value does not show whether the printer
        // received anything.
        if (batchMode){
            for (byte b : ALIGNMENT_CENTER){
                batchBuffer.add(b);
            }
        }
        else {
            write(ALIGNMENT_CENTER);
        }
        return true;
    }

    /**
     * Set the Alignment of Text(Left Align)
     */
    // @returns Boolean based on success/failure code
    public final boolean setAlignmentLeft() {
        if (batchMode){
            for (byte b : ALIGNMENT_LEFT){
                batchBuffer.add(b);
            }
        }
        else {
            write(ALIGNMENT_LEFT);
        }
        return true;
    }

    /**
     * Set the Alignment of Text(Right Align)
     */
    // @returns Boolean based on success/failure code
    public final boolean setAlignmentRight() {

        if (batchMode){
            for (byte b : ALIGNMENT_RIGHT){
                batchBuffer.add(b);
            }
        }
        else {
            write(ALIGNMENT_RIGHT);
        }
        return true;
    }

    /**
     * Set the Printing Intensity to Low
     */
    // @returns Boolean based on success/failure code
    public final boolean setLowIntensity() {
        if (batchMode){
            for (byte b : FOND_SIZE_LOW){
                batchBuffer.add(b);
            }
        }
        else {
            write(FOND_SIZE_LOW);
        }
        return true;
    }

    /**
     * Set the Printing Intensity to Normal
     */
    // @returns Boolean based on success/failure code
    public final boolean setNormalIntensity() {
        if (batchMode){
            for (byte b : FOND_SIZE_NORMAL){
                batchBuffer.add(b);
            }
        }
        else {
            write(FOND_SIZE_NORMAL);
        }
        return true;
    }

    /**
     * Set the Printing Intensity to Strong
     */
    // @returns Boolean based on success/failure code
    public final boolean setHighIntensity() {
        if (batchMode){
            for (byte b : FOND_SIZE_HIGH){
                batchBuffer.add(b);
            }
        }
        else {
            write(FOND_SIZE_HIGH);
        }
        return true;
    }

    /**
     * Print a single line feed
     */
    // @returns Boolean based on success/failure code
    public final boolean printLineFeed() {

        if (batchMode){
            for (byte b : LINE_FEED){
                batchBuffer.add(b);
            }
        }
        else {
            write(LINE_FEED);                // ESC d 1; Feed Single Line Feed
        }
        return true;
    }


    /**
     * Print a single reverse line feed
     */
    // @returns Boolean based on success/failure code
    public final boolean printReverseLineFeed() {
        if (batchMode){
            for (byte b : REVERSE_LINE_FEED){
                batchBuffer.add(b);
            }
        }
        else {
            write(REVERSE_LINE_FEED);
        }
        return true;
    }

    /**
     * Reset the Printer
     */
    // @returns Boolean based on success/failure code
    public final boolean resetPrinter() {

        if (batchMode){
            for (byte b : RESET_PRINTER){
                batchBuffer.add(b);
            }
        }
        else {
            write(RESET_PRINTER);                // ESC @; Printer Initialize
        }
        return true;
    }

    /**
     * Set Printing Style to Fixedsys
     */
    // @returns Boolean based on success/failure code
    public final boolean setStyleFixedsys() {

        if (batchMode){
            for (byte b : STYLE_FIXEDSYS){
                batchBuffer.add(b);
            }
        }
        else {
            write(STYLE_FIXEDSYS);
        }
        return true;
    }

    /**
     * Set Printing Style to Courier
     */
    // @returns Boolean based on success/failure code
    public final boolean setStyleCourier() {

        if (batchMode){
            for (byte b : STYLE_COURIER){
                batchBuffer.add(b);
            }
        }
        else {
            write(STYLE_COURIER);
        }
        return true;
    }

    /**
     * Set Printing Style to Hindi
     */
    // @returns Boolean based on success/failure code
    public final boolean setStyleHindi() {

        if (batchMode){
            for (byte b : STYLE_HINDI){
                batchBuffer.add(b);
            }
        }
        else {
            write(STYLE_HINDI);
        }
        return true;
    }

    /**
     * Send the printer test command
     */
    // @returns Boolean based on success/failure code
    public final boolean printerTest() {

        if (batchMode){
            for (byte b : PRINTER_TEST){
                batchBuffer.add(b);
            }
        }
        else {
            write(PRINTER_TEST);
        }
        return true;
    }

    /**
     * Send a tab
     */
    // @returns Boolean based on success/failure code
    public final boolean setTab() {

        if (batchMode){
            for (byte b : TAB){
                batchBuffer.add(b);
            }
        }
        else {
            write(TAB);
        }
        return true;
    }

    /**
     * Only sends the query and always returns true; nothing in this class reads a reply.
     */
    public final boolean getBatteryStatus() {
        write(BATTERY_STATUS);
        return true;
    }

    public final boolean getPlattenStatus() {
        write(PLATTEN_STATUS);
        return true;
    }

    public final boolean getPaperStatus() {
        write(PAPER_STATUS);
        return true;
    }

    /**
     * Set the printerMode to Bold
     */
    // @returns Boolean based on success/failure code
    public final boolean setBold() {

        if (batchMode){
            for (byte b : BOLD){
                batchBuffer.add(b);
            }
        }
        else {
            write(BOLD);                // ESC E 1, Bold Print ON
        }
        return true;
    }

    /**
     * Set the printerMode to Regular
     */
    // @returns Boolean based on success/failure code
    public final boolean setRegular() {
        if (batchMode){
            for (byte b : REGULAR){
                batchBuffer.add(b);
            }
        }
        else {
            write(REGULAR);                // ESC E 0, Bold Print OFF - Regular
        }
        return true;
    }

    /**
     * Set the FONT SIZE
     */
    // @returns Boolean based on success/failure code
    public final boolean setFondSizeSmall() {
        if (batchMode){
            for (byte b : FOND_SMALL){
                batchBuffer.add(b);
            }
        }
        else {
            write(FOND_SMALL);
        }
        return true;
    }

    /**
     * Set the FONT SIZE
     */
    // @returns Boolean based on success/failure code
    public final boolean setFondSizeMedium() {

        if (batchMode){
            for (byte b : FOND_MEDIUM){
                batchBuffer.add(b);
            }
        }
        else {
            write(FOND_MEDIUM);
        }
        return true;
    }

    /**
     * Set the FONT SIZE
     */
    // @returns Boolean based on success/failure code
    public final boolean setFondSizeLarge() {

        if (batchMode){
            for (byte b : FOND_LARGE){
                batchBuffer.add(b);
            }
        }
        else {
            write(FOND_LARGE);
        }
        return true;
    }

    /**
     * Set the FONT SIZE
     */
    // @returns Boolean based on success/failure code
    public final boolean setFondSizeXLarge() {
        if (batchMode){
            for (byte b : FOND_XLARGE){
                batchBuffer.add(b);
            }
        }
        else {
            write(FOND_XLARGE);
        }
        return true;
    }

    /**
     * Print an image saved in the printer
     *
     * @param k index of the saved image
     */
    public final boolean printSavedImage(int k) {
        // The command is nine bytes, of which only the first three are set; the rest stay zero.
        byte[] sendData = new byte[9];
        sendData[0] = 0x1B;        // ESC
        sendData[1] = 0x2C;        // ,  (Print Saved Image)
        // Only the low byte of k is sent, so 257 selects the same index as 1.
        sendData[2] = (byte) k;    // 1 byte
        if (batchMode){
            for (byte b : sendData){
                batchBuffer.add(b);
            }
        }
        else {
            write(sendData);                    // write to bluetooth
        }
        return true;
    }

    // This function is for qrcode printing
    public final boolean printQRcode(String qrCodeData) {
        // Size request for the QR encoder; the returned matrix supplies the real width and height.
        int HEIGHT = 360;

        BitMatrix mat;
        try {
            // A null hint map lets the encoder use its defaults; an encoding failure returns false
            // before anything is sent.
            mat = new MultiFormatWriter().encode(qrCodeData, BarcodeFormat.QR_CODE,
                    WIDTH, HEIGHT, null);
        } catch (IllegalArgumentException | WriterException iae) {
            // Unsupported format
            return false;
        }
        int w = mat.getWidth();
        int h = mat.getHeight();
        // Row-major pixels: position (x, y) is at y * w + x, so with w = 360 the module at (5, 2)
        // is at 725.
        int[] pix = new int[w * h];

        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pix[offset + x] = mat.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap qrCodeBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        qrCodeBmp.setPixels(pix, 0, w, 0, 0, w, h);
        // A copy of the QR bitmap is also saved through ImageFactory before printing.
        ImageFactory.saveBmpAsImage(mContext,qrCodeBmp);
        // Returns true whenever encoding succeeded; printDirect's own result, such as false when
        // not connected, is not passed on.
        printDirect(qrCodeBmp,true,0);
        return true;
    }

    /**
     * width and height here are the requested barcode size in pixels and hide the printer width
     * field; any Barcode value without a case returns false.
     */
    public final boolean printBarcode(String data, Barcode type, int width, int height) {
        BarcodeFormat barcodeFormat = null;
        switch (type) {
            case AZTEC:
                barcodeFormat = BarcodeFormat.AZTEC;
                break;
            case CODABAR:
                barcodeFormat = BarcodeFormat.CODABAR;
                break;
            case CODE_39:
                barcodeFormat = BarcodeFormat.CODE_39;
                break;
            case CODE_93:
                barcodeFormat = BarcodeFormat.CODE_93;
                break;
            case CODE_128:
                barcodeFormat = BarcodeFormat.CODE_128;
                break;
            case DATA_MATRIX:
                barcodeFormat = BarcodeFormat.DATA_MATRIX;
                break;
            case ITF:
                barcodeFormat = BarcodeFormat.ITF;
                break;
            case MAXICODE:
                barcodeFormat = BarcodeFormat.MAXICODE;
                break;
            case PDF_417:
                barcodeFormat = BarcodeFormat.PDF_417;
                break;
            case RSS_14:
                barcodeFormat = BarcodeFormat.RSS_14;
                break;
            case RSS_EXPANDED:
                barcodeFormat = BarcodeFormat.RSS_EXPANDED;
                break;
            case UPC_A:
                barcodeFormat = BarcodeFormat.UPC_A;
                break;
            case UPC_E:
                barcodeFormat = BarcodeFormat.UPC_E;
                break;
            case UPC_EAN_EXTENSION:
                barcodeFormat = BarcodeFormat.UPC_EAN_EXTENSION;
                break;
            case EAN_8:
                barcodeFormat = BarcodeFormat.EAN_8;
                break;
            case EAN_13:
                barcodeFormat = BarcodeFormat.EAN_13;
                break;
            default:
                return false;
        }
        // A null string returns false after the format is chosen and before any encoding.
        if (null == data) {
            return false;
        }
        // Find which encoding to use.
        String encoding = null;
        for (int i = 0; i < data.length(); i++) {
            // One char above 0xFF is enough to switch to UTF-8: "A12" encodes with no hints at
            // all, while a string containing U+20AC gets a CHARACTER_SET hint of UTF-8.
            if (data.charAt(i) > 0xFF) {
                encoding = "UTF-8";
                break;
            }
        }
        // Image
        Map<EncodeHintType,Object> hints = null;
        if (null != encoding) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET , encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // Data the chosen format cannot hold, such as letters for UPC_A, throws here and the
            // method returns false.
            result = writer.encode(data, barcodeFormat,
                    width, height, hints);
        } catch (IllegalArgumentException | WriterException iae) {
            // Unsupported format
            return false;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y)
                        ? BLACK
                        : WHITE;
            }
        }
        Bitmap barBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        barBmp.setPixels(pixels, 0, w, 0, 0, w, h);
        // Goes through the same bitmap path as images, so the barcode is converted and sent as a
        // bitmap, not as a printer barcode command.
        printDirect(barBmp,true,0);

        return true;
    }

    /**
     * Send a local image to the printer with the given mode
     *
     * @param path      - Complete path of a local image
     * @param threshold - threshold for BinarizeImage
     */
    public final boolean saveImage(String path, boolean binarize, int threshold, int mode) {
        // Uses 125 instead of the 60 that the print paths set.
        printDensity = 125;
        Bitmap bmp1 = ImageFactory.LoadImage(path);
        if (null == bmp1) {
            return false;
        }
        int w = bmp1.getWidth();
        int h = bmp1.getHeight();
        // BinarizeImage always gets true as its second argument here; binarize and threshold are
        // passed through unchanged.
        byte[] bitmapData = ImageFactory.getCieImageByteArray(ImageFactory.BinarizeImage(bmp1, true, binarize, threshold));
        return sendImageWithMode(w, h, bitmapData, mode);
    }

    // Sends the image header (ESC +, width, height, mode) followed by the image data
    private boolean sendImageWithMode(int w, int h, byte[] bitmapData, int mode) {
        // Sends a nine-byte header and then the image, with no connection check of its own; write
        // drops both parts with PRINTER_CONNECTION_CLOSED when not connected.
        DebugLog.logTrace();
        DebugLog.logTrace("w  " + w);
        DebugLog.logTrace("h  " + h);
        byte[] sendData = new byte[9];
        sendData[0] = 0x1B;
        sendData[1] = 0x2B;
        // Width and height go high byte first, each cut to 16 bits: w = 384 gives bytes 2 and 3 as
        // 0x01 and 0x80.
        sendData[3] = (byte) ((w & 0xFFFF) & 0x00FF);
        sendData[2] = (byte) (((w & 0xFFFF) >> 8) & 0x00FF);
        sendData[5] = (byte) ((h & 0xFFFF) & 0x00FF);
        sendData[4] = (byte) (((h & 0xFFFF) >> 8) & 0x00FF);
        // Only the low byte of mode is sent; bytes 7 and 8 stay zero.
        sendData[6] = (byte) mode;
        sendData[7] = (byte) 0x00;
        sendData[8] = (byte) 0x00;

        write(sendData);

        try {
            // The pause separates the header from the data; an interrupt only prints the stack
            // trace and the data is still sent.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        write(bitmapData);

        return true;
    }

    /**
     * Print a local image
     *
     * @param path      - Complete path of a local image
     * @param threshold - threshold for BinarizeImage
     */
    public final boolean printDirect(String path, boolean binarize, int threshold) {
        // Returns false when the image cannot be loaded, before any status message or write.
        printDensity = 60;
        Bitmap bmp = ImageFactory.LoadImage(path);
        if (null == bmp) {
            return false;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        byte[] bitmapData = ImageFactory.getCieImageByteArray(ImageFactory.BinarizeImage(bmp, true, binarize, threshold));
        // Set before the connection check in sendBitmapData, which then replaces it with the
        // not-connected message if needed.
        setStatusMessage("Printing...");
        return sendBitmapData(w, h, bitmapData);
    }

    /**
     * Send bitmap
     */
    private boolean sendBitmapData(int w, int h, byte[] bitmapData) {
        // Common send path for both printDirect overloads; returns false only when not connected
        // at the start.
        DebugLog.logTrace();
        DebugLog.logTrace("w  " + w);
        DebugLog.logTrace("h  " + h);
        // are we connected?
        int currentState = getState();
        if (currentState != STATE_CONNECTED) {
            setStatusMessage("Not connected to any bluetooth printer");
            return false;
        }
        // Six-byte header with the same big-endian layout as sendImageWithMode but no mode byte: w
        // = 384, h = 100 gives bytes 2 to 5 as 0x01, 0x80, 0x00, 0x64.
        byte[] sendData = new byte[6];
        sendData[0] = 0x1B;
        sendData[1] = 0x2A;
        sendData[3] = (byte) ((w & 0xFFFF) & 0x00FF);
        sendData[2] = (byte) (((w & 0xFFFF) >> 8) & 0x00FF);
        sendData[5] = (byte) ((h & 0xFFFF) & 0x00FF);
        sendData[4] = (byte) (((h & 0xFFFF) >> 8) & 0x00FF);
        write(sendData);
        // wait 1/10 of second
        try {
            // Header and data are separate writes 100 ms apart; if the connection drops in
            // between, write sends PRINTER_CONNECTION_CLOSED and returns without writing.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        write(bitmapData);
        // Posted as soon as write returns, which means the data was handed to the connection
        // thread, not that the printer has finished.
        setStatusMessage("Print Completed");
        return true;
    }

    /********************************************************************************************************************
     * Send bitmap --- invoked via TextPrinting Call
     ******************************************************************************************************************/
    public final boolean printDirect(Bitmap bmp, boolean binarize, int threshold) {
        // Throws on a null bitmap; the copy is mutable ARGB_8888 so the caller's bitmap is never
        // changed or recycled here.
        printDensity = 60;
        Bitmap mBmap = bmp.copy(Bitmap.Config.ARGB_8888, true);

        if (null == mBmap) {
            return false;
        }
        int w = mBmap.getWidth();
        int h = mBmap.getHeight();

        // The copy is recycled right after conversion because only the byte array is sent.
        byte[] bitmapData = ImageFactory.getCieImageByteArray(ImageFactory.BinarizeImage(mBmap, true, binarize, threshold));
        mBmap.recycle();
        return sendBitmapData(w, h, bitmapData);
    }

    /********************************************************************************************************************
     * Connect to the given printer
     ******************************************************************************************************************/
    public final void connectToPrinter(String gotDeviceAddress) {
        // Ignored before Bluetooth is known to be on.
        if (printerStatus != BTP_BT_ON) {
            /* Bluetooth is not on */
            return;
        }
        // When already connected, the activity only gets STATE_CONNECTED again; no new connection
        // is made, even for a different address.
        if (getState() == CieBluetoothPrinter.STATE_CONNECTED) {
            if (messenger != null) {
                try {
                    messenger.send(Message.obtain(null, MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1));
                } catch (RemoteException e) {
                    DebugLog.logException("setState", e);
                    messenger = null;
                }
            }
        } else {
            // Start the Bluetooth printing services
            start();
            // An empty address only restarts listening; a null address throws here. The address is
            // kept in memory but not saved to preferences, unlike savePreferredPrinter.
            if (gotDeviceAddress.length() > 0) {
                preferredDeviceName = gotDeviceAddress;
                DebugLog.logTrace("Saved Bluetooth Device : " + gotDeviceAddress);
                // getRemoteDevice takes the stored string as a hardware address, so
                // preferredDeviceName must hold an address, not a display name.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(gotDeviceAddress);
                // Attempt to connect to the device
                connectDevice(device);
            }
        }
    }

    /********************************************************************************************************************
     * Display device List
     ******************************************************************************************************************/
    public final void showDeviceList(Activity act) {
        // DeviceScanner presents the device choice; nothing in this method connects.
        DebugLog.logTrace();
        chooser.showDeviceList(act);
    }

    /********************************************************************************************************************
     * Clear the preferred device
     ******************************************************************************************************************/
    public final void clearPreferredPrinter() {
        // Needs initService to have run, since preferences is null before that.
        DebugLog.logTrace();
        // reset preferredDeviceName
        preferredDeviceName = "";
        // save the preference
        SharedPreferences.Editor editor = preferences.edit();
        // Writes an empty address under the same key initService reads, so the next initService
        // finds no saved printer.
        editor.putString("mBtpDeviceName", preferredDeviceName);
        editor.apply();
        sendStatusText("No device Connected");
        // Disconnects only when connected or connecting; when listening, the accept thread keeps
        // running.
        this.disconnectFromPrinter();
    }


    /********************************************************************************************************************
     * When the user puts the app in the background, disconnect from the printer
     ******************************************************************************************************************/
    public final void onActivityPause() {

        DebugLog.logTrace();
        // Skipped while the enable-Bluetooth dialog is pending, because that dialog itself pauses
        // the activity.
        if (!keepConnected &&   !enablingBluetooth) {
            this.disconnectFromPrinter();
        }
    }


    /********************************************************************************************************************
     * When the user puts the app in the foreground, connect to the printer
     ******************************************************************************************************************/
    public final void onActivityResume() {

        DebugLog.logTrace();
        DebugLog.logTrace("mPrinterStatus : " + printerStatus + "; state : " + getState());
        // Reconnects only after a full stop: disconnectFromPrinter sets STATE_NONE when it stops a
        // connection, so a pause while connected leads to a reconnect here, while a pause in
        // STATE_LISTEN does not.
        if (!keepConnected  && !enablingBluetooth
                && printerStatus > 0 && getState() == STATE_NONE) {
            // Start the Bluetooth printing services
            start();
            // set up connection
            connectToPrinter();
        }

        // Cleared on the first resume after the enable request, which is when the dialog has
        // closed.
        if (enablingBluetooth) {
            enablingBluetooth = false;
        }
    }

    // true while the request to enable Bluetooth is pending
    private boolean enablingBluetooth = false;

    /**
     * closeService stops the threads and resets the fields, so the next use needs initService
     * again.
     */
    public final void onActivityDestroy() {
        DebugLog.logTrace();
        closeService();
    }

    /********************************************************************************************************************
     * Connect to the saved preferred printer
     ******************************************************************************************************************/
    public final void connectToPrinter() {
        // Unlike the address overload, this one does not call start() first and does nothing when
        // no address is saved.
        if (printerStatus != BTP_BT_ON) {
            DebugLog.logTrace("mPrinterStatus");
            return;
        }
        if (preferredDeviceName.length() > 0) {
            DebugLog.logTrace("Saved Bluetooth Device : " + preferredDeviceName);
            // connectDevice cancels a pending attempt and any open connection before starting a
            // new ConnectThread.
            connectDevice(bluetoothAdapter.getRemoteDevice(preferredDeviceName));
            return;
        }
        DebugLog.logTrace("No Saved Bluetooth Device");
    }

    /**
     * Handle a failed connection attempt: go back to listening and inform the activity
     */
    void connectionFailed() {
        // setListenState changes the state without a MESSAGE_STATE_CHANGE, so the activity only
        // gets PRINTER_DISCONNECTED.
        DebugLog.logTrace("Bluetooth connection failed");
        setListenState();
        sendResultCode(PRINTER_DISCONNECTED);
    }

    /**
     * Called by ConnectThread once its socket has connected: the thread is done, so it is let go
     * without cancel(), which would close the socket that onConnectionEstablished takes over.
     * ConnectThread already holds this object's lock around the call.
     */
    final void connectionSucceeded() {
        connectThread = null;
    }

    /**
     * A reply from the printer reaches the activity as status text.
     */
    final void setReadMessage(String readMessage) {
        setStatusMessage(readMessage);
    }

    /**
     * Handle a lost connection: go back to listening and update the status message
     */
    void connectionLost() {
        DebugLog.logTrace("Bluetooth connection lost");
        // Unlike connectionFailed, this reports the LISTEN state and a status text but no result
        // code.
        setState(STATE_LISTEN);
        setStatusMessage("Printer connection lost");
    }

    /**
     * Check whether the given device name belongs to a supported printer
     */
    static boolean isSupportedDevice(String deviceName) {
        // Returns false only for a null name.
        if (deviceName != null && deviceName.toUpperCase(Locale.getDefault()).contains("")) {
            return true;
        }
        return false;
    }

    /**
     * Save the chosen device as preferred printer and connect to it
     */
    void savePreferredPrinter(String deviceAddress) {
        // Saves the address under the key initService reads, then connects, so the choice survives
        // the next initService.
        preferredDeviceName = deviceAddress;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mBtpDeviceName", preferredDeviceName);
        editor.apply();
        connectToPrinter();
    }

}
