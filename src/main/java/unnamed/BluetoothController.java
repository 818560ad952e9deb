package unnamed;

import javax.microedition.io.StreamConnection;

// SKELETON: declared so the build compiles; the Bluetooth issue fills it in.
public final class BluetoothController {
    public static String serverUrl = "btspp://localhost:0;name=game";
    public BluetoothController errorHandler = this;
    public int searchState;

    public BluetoothController(CanvasEventListener listener) {
    }

    public final void report(String message, byte errorType, String logInfo) {
    }

    public final void start() {
    }

    public final void stop() {
    }

    public final void onConnected(StreamConnection connection) {
    }

    public final void startSearch() {
    }

    public final void cancelSearch() {
    }

    public final void closeServer() {
    }

    public final void connect(int index) {
    }

    public final void disconnect() {
    }

    public final int getDeviceCount() {
        return 0;
    }

    public final String getDeviceName(int index) {
        return "";
    }

    public final byte readByte() {
        return 0;
    }

    public final short readShort() {
        return 0;
    }

    public final int readInt() {
        return 0;
    }

    public final boolean readBoolean() {
        return false;
    }

    public final void endPacket() {
    }
}
