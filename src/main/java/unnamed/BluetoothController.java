package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One Bluetooth link: the host waits through BluetoothServer, the joiner searches for devices and
 * connects to the game service on the chosen one. Packets are framed as an unsigned short length
 * and the payload; a reader thread hands each frame to the listener, which reads its fields with
 * readByte/readShort/readInt/readBoolean and calls endPacket.
 */
public final class BluetoothController implements Runnable, DiscoveryListener {
    private static final String serviceUuid = "6A1C0B7E2F3D4C5B8A9E0D1F2C3B4A59";
    public static String serverUrl = "btspp://localhost:" + serviceUuid + ";name=CuopCo";
    /**
     * Errors go through errorHandler, which by default is this controller and passes them on to
     * the listener.
     */
    public BluetoothController errorHandler = this;
    // 0 while the device search runs, 1 when it is over.
    public int searchState = 1;

    private CanvasEventListener listener;
    private BluetoothServer server;
    private DiscoveryAgent agent;
    private Vector devices = new Vector();
    private Vector names = new Vector();
    private String url;
    private StreamConnection connection;
    private DataInputStream in;
    private OutputStream out;
    private byte[] frame = new byte[0];
    private int position;

    public BluetoothController(CanvasEventListener listener) {
        this.listener = listener;
    }

    public final void report(String message, byte errorType, String logInfo) {
        listener.handleBluetoothError(message, errorType, logInfo);
    }

    /** Host (bt mode 0) opens the server, joiner (1) starts the device search. */
    public final void start() {
        if (MainGameCanvas.getBtMode() == 0) {
            server = new BluetoothServer(this);
            server.start();
        } else {
            startSearch();
        }
    }

    public final void stop() {
        disconnect();
    }

    public final void onConnected(StreamConnection connection) {
        try {
            in = connection.openDataInputStream();
            out = connection.openOutputStream();
            this.connection = connection;
            // The state is set before the reader starts, so the first packet finds it.
            listener.loadNetworkState();
            new Thread(this).start();
        } catch (IOException e) {
            errorHandler.report(e.getMessage(), (byte) 2, "onConnected");
        }
    }

    /** The reader thread: one frame after another until the link is closed. */
    public final void run() {
        // The reader ends once connection is no longer the one it started with: disconnect and
        // sendLast clear it before closing.
        StreamConnection current = connection;
        try {
            while (connection == current) {
                // The 2-byte big-endian length written by send, then readFully blocks until the
                // whole payload is in.
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                // frame and position feed readByte and the other reads while the listener handles
                // the packet on this thread.
                frame = data;
                position = 0;
                listener.handleBluetoothPacket(data);
            }
        } catch (Exception e) {
            // A link closed by disconnect() is no error.
            if (connection == current) {
                errorHandler.report(e.getMessage(), (byte) 2, "reader-run");
            }
        }
    }

    /**
     * Writes one frame; nothing happens without a connection, as when the reader thread has closed
     * the link (the game's end, a lost link) while the game thread still sends.
     */
    public final synchronized void send(byte[] payload) {
        if (out == null)
            return;
        byte[] data = new byte[payload.length + 2];
        // Big-endian length: a 300-byte payload gives 0x01, 0x2C.
        data[0] = (byte) (payload.length >> 8);
        data[1] = (byte) payload.length;
        System.arraycopy(payload, 0, data, 2, payload.length);
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            // The reader thread reports the lost link.
            e.printStackTrace();
        }
    }

    /** Sends the last frame of a game and closes the link: the other side closing after it is no error. */
    public final void sendLast(byte[] payload) {
        StreamConnection current = connection;
        // Cleared before sending, so the reader takes the other side's close as intended and
        // reports nothing.
        connection = null;
        send(payload);
        close(current);
    }

    public final void startSearch() {
        devices.removeAllElements();
        names.removeAllElements();
        // 0 before the inquiry starts; set back to 1 if it cannot start.
        searchState = 0;
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException e) {
            searchState = 1;
            errorHandler.report(e.getMessage(), (byte) 1, "startSearch");
        }
    }

    public final void cancelSearch() {
        // cancelInquiry only while a search still runs.
        if (agent != null && searchState == 0) {
            agent.cancelInquiry(this);
        }
        searchState = 1;
    }

    public final void closeServer() {
        if (server != null) {
            server.running = false;
            server.closeServer();
            server = null;
        }
    }

    /** Looks for the game service on the chosen device and connects to it. */
    public final void connect(int index) {
        // Cleared so that serviceSearchCompleted can tell whether this search found the service.
        url = null;
        try {
            // A null attribute set fetches the default attributes only; the UUID is the 128-bit
            // game service id.
            agent.searchServices(null, new UUID[] { new UUID(serviceUuid, false) },
                    (RemoteDevice) devices.elementAt(index), this);
        } catch (BluetoothStateException e) {
            errorHandler.report(e.getMessage(), (byte) 1, "connect");
        }
    }

    public final void disconnect() {
        StreamConnection current = connection;
        connection = null;
        close(current);
    }

    private final void close(StreamConnection current) {
        OutputStream output;
        // out is taken under the lock send holds, so a running send finishes first and every later
        // one sees null.
        synchronized (this) {
            output = out;
            out = null;
        }
        try {
            if (current != null) {
                // The link only closes when its streams are closed as well.
                in.close();
                output.close();
                current.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Also shuts the server and any device search, so one call ends every part of the link.
        closeServer();
        cancelSearch();
    }

    public final int getDeviceCount() {
        return names.size();
    }

    public final String getDeviceName(int index) {
        return (String) names.elementAt(index);
    }

    public final byte readByte() {
        return frame[position++];
    }

    public final short readShort() {
        // Big-endian; the low byte is masked so its sign does not spread: bytes 0x01, 0xFF give
        // 511.
        return (short) ((readByte() << 8) | (readByte() & 255));
    }

    public final int readInt() {
        // The low half is masked for the same reason as in readShort.
        return (readShort() << 16) | (readShort() & 65535);
    }

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    public final void endPacket() {
        // Marks the rest of the frame as read, whatever the listener left.
        position = frame.length;
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        String name;
        try {
            name = device.getFriendlyName(false);
        } catch (IOException e) {
            // With no readable name the device's address stands in the list.
            name = device.getBluetoothAddress();
        }
        // devices and names grow in step, so an index into the name list picks the same device for
        // connect.
        devices.addElement(device);
        names.addElement(name);
    }

    public final void inquiryCompleted(int discType) {
        searchState = 1;
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        // Only the first record of each call is used; if this is called more than once, the last
        // call's url stays.
        url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        // Called at the end of every service search, also after an error or no match; a null url
        // means no service was found.
        if (url == null) {
            errorHandler.report("no game service", (byte) 1, "connect");
            return;
        }
        try {
            onConnected((StreamConnection) Connector.open(url));
        } catch (IOException e) {
            errorHandler.report(e.getMessage(), (byte) 1, "connect");
        }
    }
}
