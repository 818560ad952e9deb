/*
 * Drives the running MIDlet through its multiplayer menus while the test thread plays the other
 * phone on a second BlueCove emulator stack. Peer records each packet it receives as a string
 * built from READS. It can also send packets in the game's own format by pointing NetworkSender at
 * its own controller for a moment. The tests share one MIDlet and the two stacks set up in
 * twoDevices, so each one begins wherever the previous test left the menus. The loopback test
 * checks the byte layout of every sender on its own, without the game.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.io.*;
import java.util.*;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The MIDlet is one phone; the test thread is the other phone, on a second device of BlueCove's
 * emulated stack (in-process server), reading each packet in handleBluetoothPacket's field order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    // Field types per packet id, as MainGameCanvas.handleBluetoothPacket reads them.
    static final String[] READS = { "b", "", "", "", "", "", "", "s", "bb", "sb", "ib", "ib", "iiis", "ibb",
            "b", "b", "", "i", "iiii", "i", "", "", "z", "z" };

    /** The other phone: role 0 hosts (sends the setup), 1 joins (echoes it), 2 only records. */
    static final class Peer implements CanvasEventListener {
        /**
         * Passing this makes the controller call back into the methods below.
         */
        final BluetoothController controller = new BluetoothController(this);
        /**
         * Synchronized because packets arrive on the controller's thread while the test thread
         * polls the list.
         */
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        final int role;
        String error;

        Peer(int role) {
            this.role = role;
        }

        /**
         * Builds "id:" plus each field followed by a comma, so id 9 with 700 and 2 gives
         * "9:700,2,". A readByte after the fields then checks the frame is used up: it either
         * throws and leaves the string as it is, or succeeds and appends "extra", which no
         * expected string contains.
         */
        public void handleBluetoothPacket(byte[] data) {
            byte id = controller.readByte();
            String s = id + ":";
            try {
                // b reads a byte, s a short, i an int and z a boolean.
                for (char t : READS[id].toCharArray())
                    s += (t == 'b' ? "" + controller.readByte() : t == 's' ? "" + controller.readShort()
                            : t == 'i' ? "" + controller.readInt() : "" + controller.readBoolean()) + ",";
                // Sync values change every frame, so this packet is recorded only as "12:synced".
                // Only a joiner reads the unit list that a host appends.
                if (id == 12) {
                    // the host adds the rideable units: n, then x, y of each
                    s = "12:";
                    for (int n = role == 1 ? controller.readInt() : 0; n > 0; n--) {
                        controller.readInt();
                        controller.readInt();
                    }
                    s += "synced";
                }
                controller.readByte();
                s += "extra";
            } catch (RuntimeException e) {
                // the frame is used up
            }
            // Releases the frame whether or not it was read to the end.
            controller.endPacket();
            got.add(s);
            // A joiner answers the host's setup with a setup of its own, world 4.
            if (id == 18 && role == 1)
                send(() -> NetworkSender.sendSetup(4, 1, 1, 1));
        }

        public void loadNetworkState() {
            // A hosting peer sends its setup, world 2 and map 7, from this callback.
            if (role == 0)
                send(() -> NetworkSender.sendSetup(2, 7, 1, 3));
        }

        public void handleBluetoothError(String message, byte errorType, String logInfo) {
            // Kept so a test can check that no lost connection was reported.
            error = logInfo;
        }

        void send(Runnable r) {
            // NetworkSender's static synchronized methods lock this same class object. So while
            // the controller is swapped, no game packet can go out over the peer's link, and the
            // game's controller is back in place before the lock is released.
            synchronized (NetworkSender.class) {
                BluetoothController game = NetworkSender.controller;
                NetworkSender.controller = controller;
                r.run();
                NetworkSender.controller = game;
            }
        }

        boolean received(final String packet) {
            // Polls the recorded strings until this exact one appears, passing 10000 as waitFor's
            // limit.
            return waitFor(() -> got.contains(packet), 10000);
        }
    }

    /**
     * Ids of the two emulated stacks: the game phone's and the other phone's.
     */
    static Object peerStack, gameStack;

    @BeforeClass
    public static void twoDevices() throws Exception {
        // Lets each thread use its own emulated stack. The MIDlet's threads get the game stack as
        // the default, while this thread and the peer switch to the second stack.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        gameStack = BlueCoveImpl.getThreadBluetoothStackID();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(gameStack);
        // A stack made on another thread is the second device; join waits until its id has been
        // captured.
        EmulatorTestsHelper.runNewEmulatorStack(() -> peerStack = BlueCoveImpl.getCurrentThreadBluetoothStackID()).join();
        BlueCoveImpl.setThreadBluetoothStackID(peerStack);
        toMainMenu();
    }

    /** Scrolls the menu to the item with this id and opens it. */
    static void choose(int id) {
        // Presses DOWN at most ten times, so an id that is not in the menu opens whichever item is
        // selected at that point.
        for (int i = 0; i < 10 && scene().currentMenu.getSelected().id != id; i++) {
            press(DOWN);
            frames(6);
        }
        press(FIRE);
        frames(6);
    }

    /**
     * Tests are named a to d and run in that order, so each menu test starts from where the one
     * before it ended.
     */
    @Test
    public void aHostsAGameThatTheOtherPhoneJoinsAndLoses() {
        // CHOI NHIEU NGUOI -> TAO GAME -> character -> map -> settings -> waiting
        choose(2);
        choose(15);
        for (int i = 0; i < 4; i++)
            press(FIRE);
        // State 10 is the waiting screen that the chain in the comment above ends on.
        assertEquals(10, sceneState());
        Peer joiner = new Peer(1);
        joiner.controller.startSearch();
        // Waits until the joiner's search reports state 1, then expects exactly one device, this
        // phone.
        assertTrue(waitFor(() -> joiner.controller.searchState == 1, 10000));
        assertEquals(1, joiner.controller.getDeviceCount());
        joiner.controller.connect(0);
        // The game, as host, sends its setup first. The joiner's reply with world 4 is what
        // currentWorld shows below.
        assertTrue(joiner.received("18:1,1,1,1,"));
        waitForState(97);
        assertEquals(4, MainGameCanvas.currentWorld);
        assertTrue(GameLogic.multiplayer);
        assertTrue(joiner.received("12:synced"));
        // pausing here pauses the other phone, and QUAY LAI GAME resumes it
        press(LEFT_SOFT);
        waitForState(9);
        assertTrue(joiner.received("23:true,"));
        press(FIRE);
        waitForState(97);
        assertTrue(joiner.received("23:false,"));
        // the other phone reaches the flag count: this one shows the lose screen, then the menu
        joiner.send(() -> NetworkSender.sendGameOver(false));
        waitForState(11);
        press(RIGHT_SOFT);
        waitForState(6);
        assertFalse(GameLogic.multiplayer);
        // the winner closed its side first, so it sees no lost connection
        assertNull(joiner.error);
    }

    @Test
    public void bJoinsAGameAndSeesTheHostGoAway() throws Exception {
        Peer host = new Peer(0);
        // The test thread is on the peer stack, so this server and the discoverable setting belong
        // to the other phone.
        StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open(BluetoothController.serverUrl);
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        new Thread(() -> {
            // A new thread would run on the default game stack, so it switches to the peer stack
            // before accepting.
            BlueCoveImpl.setThreadBluetoothStackID(peerStack);
            try {
                host.controller.onConnected(server.acceptAndOpen());
            } catch (IOException e) {
                host.error = e.toString();
            }
        }).start();
        // CHOI NHIEU NGUOI -> THAM GIA GAME -> character -> search
        choose(2);
        choose(16);
        press(FIRE);
        assertEquals(11, sceneState());
        BluetoothController game = game().getBluetooth();
        assertEquals(0, game.searchState);
        assertTrue(waitFor(() -> game.searchState == 1, 10000));
        assertEquals(1, game.getDeviceCount());
        press(FIRE);
        // The game's setup as joiner carries 1 as its world; the host's world 2 and map 7 are then
        // asserted on the game.
        assertTrue(host.received("18:1,7,1,3,"));
        waitForState(97);
        assertEquals(7, GameLogic.mapId);
        assertEquals(2, MainGameCanvas.currentWorld);
        press(FIRE);
        // Closing the link from the host side makes the game show its connection-failed message;
        // OK then leads to state 6.
        host.controller.disconnect();
        assertTrue(waitFor(() -> "KET NOI THAT BAI. AN OK DE TRO VE MENU CHINH."
                .equals(field(game(), MainGameCanvas.class, "messageText")), 10000));
        press(FIRE);
        waitForState(6);
        // The server is closed only after the game has left the multiplayer screens.
        server.close();
    }

    @Test
    public void dBacksOutOfHostingAndOfAnEmptySearch() throws Exception {
        choose(2);
        choose(15);
        for (int i = 0; i < 4; i++)
            press(FIRE);
        assertEquals(10, sceneState());
        press(RIGHT_SOFT);
        assertEquals(3, sceneState());
        // the closed server is no longer discoverable; the other phone hides as well
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        Peer joiner = new Peer(1);
        joiner.controller.startSearch();
        assertTrue(waitFor(() -> joiner.controller.searchState == 1, 10000));
        // Neither phone can be found now, so the search finds no device.
        assertEquals(0, joiner.controller.getDeviceCount());
        for (int i = 0; i < 3; i++)
            press(RIGHT_SOFT);
        // Three backs may or may not end on menu 2, so choose(2) is called only when they did not.
        if (scene().currentMenu.id != 2)
            choose(2);
        choose(16);
        press(FIRE);
        BluetoothController game = game().getBluetooth();
        assertTrue(waitFor(() -> game.searchState == 1, 10000));
        assertEquals(0, game.getDeviceCount());
        press(FIRE);
        // After FIRE on an empty result, searchState reads 0; RIGHT_SOFT then gives searchState 1
        // and scene state 1.
        assertEquals(0, game.searchState);
        press(RIGHT_SOFT);
        assertEquals(1, game.searchState);
        assertEquals(1, sceneState());
        // with Bluetooth off this phone cannot host: it says so and goes back to the menu
        power(false);
        press(RIGHT_SOFT);
        choose(2);
        choose(15);
        // Presses FIRE at most four times, stopping early once state 10 shows.
        for (int i = 0; i < 4 && sceneState() != 10; i++)
            press(FIRE);
        assertTrue(waitFor(() -> "KET NOI THAT BAI. AN OK DE TRO VE MENU CHINH."
                .equals(field(game(), MainGameCanvas.class, "messageText")), 10000));
        // Power is switched back on before OK, so the following steps run with Bluetooth on again.
        power(true);
        press(FIRE);
        waitForState(6);
    }

    /** Turns this phone's Bluetooth off or on. */
    static void power(boolean on) throws Exception {
        BlueCoveImpl.setThreadBluetoothStackID(gameStack);
        // The address string is parsed as hex into the number that setLocalDevicePower takes.
        long address = Long.parseLong(LocalDevice.getLocalDevice().getBluetoothAddress(), 16);
        // EmulatorHelper.getService is not public, so it is reached by reflection.
        java.lang.reflect.Method service = Class.forName("com.intel.bluetooth.EmulatorHelper").getDeclaredMethod("getService");
        service.setAccessible(true);
        ((com.intel.bluetooth.emu.DeviceManagerService) service.invoke(null)).setLocalDevicePower(address, on);
        // Puts the thread back on the peer stack it used before.
        BlueCoveImpl.setThreadBluetoothStackID(peerStack);
    }

    static MainGameCanvas game() {
        // The game canvas of the running MIDlet instance.
        return Default.MainMIDlet.instance.gamecanvas;
    }

    @Test
    public void cEveryPacketReadsBackAlike() throws Exception {
        // The pipe joins the peer's output to its own input, so every packet it sends is the next
        // one it reads.
        final PipedOutputStream out = new PipedOutputStream();
        final PipedInputStream in = new PipedInputStream(out, 4096);
        Peer loop = new Peer(2);
        loop.controller.onConnected(new StreamConnection() {
            public InputStream openInputStream() { return in; }
            public DataInputStream openDataInputStream() { return new DataInputStream(in); }
            public OutputStream openOutputStream() { return out; }
            public DataOutputStream openDataOutputStream() { return new DataOutputStream(out); }
            public void close() { }
        });
        // The values test sign and width: -300 in a short, -1 in a byte, 70000 and 65536 beyond 16
        // bits, and -2 in an int.
        loop.send(() -> {
            NetworkSender.sendMoveLeft();
            NetworkSender.sendMoveRight();
            NetworkSender.sendJump();
            NetworkSender.sendJumpBoost();
            NetworkSender.sendJumpLeft();
            NetworkSender.sendJumpRight();
            NetworkSender.sendJumpBoostLeft();
            NetworkSender.sendJumpBoostRight();
            NetworkSender.sendFire((short) -300);
            NetworkSender.sendAiMode((byte) 2, (byte) -1);
            NetworkSender.sendItemValue((byte) 3, (byte) 4);
            NetworkSender.sendHp((short) 700, (byte) 2);
            NetworkSender.sendStamina(70000, (byte) 5);
            NetworkSender.sendHpValue(-2, (byte) 6);
            NetworkSender.sendItemSpawned(258, (byte) 7, (byte) 2);
            NetworkSender.sendFlagTaken((byte) 1);
            NetworkSender.sendFlagScored((byte) 0);
            NetworkSender.sendDeath();
            NetworkSender.sendItemExpired(65536);
            NetworkSender.sendSetup(2, 12, 3, 5);
            NetworkSender.sendBushHit(3);
            NetworkSender.sendClimb();
            NetworkSender.sendSpeedBoost();
            NetworkSender.sendPause(true);
        });
        // No entry ends in "extra", so each packet carries exactly the fields that READS lists for
        // its id.
        String expected = "[0:0,, 0:1,, 1:, 2:, 3:, 4:, 5:, 6:, 7:-300,, 8:2,-1,, 8:3,4,, 9:700,2,, 10:70000,5,, "
                + "11:-2,6,, 13:258,7,2,, 14:1,, 15:0,, 16:, 17:65536,, 18:2,12,3,5,, 19:3,, 20:, 21:, 23:true,]";
        // The wait result is not asserted; a missing packet shows up as a mismatch in the
        // assertion below.
        waitFor(() -> loop.got.size() == 24, 5000);
        assertEquals(expected, loop.got.toString());
    }
}
