/*
 * Hosts one incoming Bluetooth connection on its own thread: run makes the local device
 * discoverable, opens a notifier at BluetoothController.serverUrl, blocks in acceptAndOpen, then
 * hides the device once a connection arrives and passes it to the controller's onConnected. Errors
 * in run go to the controller's errorHandler with code 5, except an IOException that arrives after
 * running was cleared. closeServer, called from another thread, turns discoverability off and
 * closes the notifier, which ends a waiting acceptAndOpen with an IOException.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer extends Thread
{
    private BluetoothController controller;
    public boolean running;
    public StreamConnectionNotifier notifier;
    public StreamConnection connection;

    public BluetoothServer(BluetoothController controller)
    {
        running = true;
        notifier = null;
        connection = null;
        this.controller = controller;
    }

    public final void run()
    {
        try
        {
            LocalDevice localdevice = LocalDevice.getLocalDevice();
            // GIAC makes the device answer any general inquiry while it waits for a client.
            localdevice.setDiscoverable(DiscoveryAgent.GIAC);
            String uri = BluetoothController.serverUrl;
            LogScreen.log((new StringBuffer()).append("Create server by uri: ").append(uri).toString());
            notifier = (StreamConnectionNotifier)Connector.open(uri);
            while (running )
            {
                LogScreen.log("VH BY MINHTRAN...");
                // Blocks until a client connects or the notifier is closed.
                connection = notifier.acceptAndOpen();
                LogScreen.log("get a connection");
                if(connection != null)
                {
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                }
                controller.onConnected(connection);
                // Clearing running after the first connection means each server thread accepts
                // just one client.
                running = false;
            }
        }
        catch(IOException io)
        {
            // Closing the notifier to stop hosting also ends here, after running was cleared.
            if(running)
            {
                controller.errorHandler.report(io.getMessage(), (byte)5, "serverThread-run");
                running = false;
            }
            io.printStackTrace();
        }
        catch(Exception e)
        {
            controller.errorHandler.report(e.getMessage(), (byte)5, "serverThread-run");
            running = false;
            e.printStackTrace();
        }
    }

    public final void makeUndiscoverable()
    {
        try
        {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        }
        catch(BluetoothStateException bluetoothstateexception)
        {
            // The failure is reported with code 1 instead of thrown, so closeServer still goes on
            // to close the notifier.
            controller.errorHandler.report(bluetoothstateexception.getMessage(), (byte)1, "serverThread-close server services error");
            bluetoothstateexception.printStackTrace();
        }
    }

    public final void closeServer()
    {
        makeUndiscoverable();
        if(notifier != null)
        try
        {
            // Holding the notifier's monitor is required for notify(), which otherwise throws
            // IllegalMonitorStateException.
            synchronized(notifier)
            {
                LogScreen.log("========begin notifier close ");
                notifier.notify();
                notifier.close();
                LogScreen.log("========notifier close successfull");
                notifier = null;
            }
        }
        catch(IOException ioexception)
        {
            LogScreen.log("========serverThread closeServer error");
            // The field is cleared on both paths, so a repeated closeServer skips the close.
            notifier = null;
            ioexception.printStackTrace();
        }
    }
}
