package unnamed;

/**
 * The calls the Bluetooth side makes back into the game canvas.
 */
public interface CanvasEventListener {
    void handleBluetoothPacket(byte[] data);

    void loadNetworkState();

    void handleBluetoothError(String message, byte errorType, String logInfo);
}
