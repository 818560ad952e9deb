/*
 * Builds each outgoing packet in one shared static buffer and hands the finished bytes to the
 * static controller, which must be set before any send. Every public sender is either synchronized
 * itself or calls a synchronized helper, so the reset, writes and send of one packet all run under
 * the class lock. That keeps two threads from mixing their bytes in the buffer. Multi-byte fields
 * go out high byte first: putShort writes two bytes and putInt writes two shorts.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Writes the game's packets (payload byte 0 = id, fields big-endian in the order
 * MainGameCanvas.handleBluetoothPacket reads them) through the controller. Without a connection
 * the controller drops them.
 */
public final class NetworkSender {
    /**
     * Each send reads this field at the moment of sending, so replacing it sends all later packets
     * over another link.
     */
    public static BluetoothController controller;

    /**
     * Reused for every packet. Only the class lock held by the synchronized methods keeps one
     * packet's bytes apart from another's.
     */
    private static final ByteArrayOutputStream packet = new ByteArrayOutputStream();

    /**
     * Clears whatever the last packet left and writes the id as byte 0.
     */
    private static final void begin(int id) {
        packet.reset();
        packet.write(id);
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so -300 (0xFED4) goes out as 0xFE
     * then 0xD4, and any bits above 16 are dropped.
     */
    private static final void putShort(int value) {
        packet.write(value >> 8);
        packet.write(value);
    }

    /**
     * For example, 70000 is 0x00011170 and is written as 0x00, 0x01, 0x11, 0x70.
     */
    private static final void putInt(int value) {
        putShort(value >> 16);
        putShort(value);
    }

    /**
     * toByteArray returns a new array, so the controller holds bytes that the next begin cannot
     * change.
     */
    private static final void send() {
        controller.send(packet.toByteArray());
    }

    private static final synchronized void sendByte(int id, int value) {
        begin(id);
        packet.write(value);
        send();
    }

    private static final synchronized void sendEmpty(int id) {
        begin(id);
        send();
    }

    public static final void sendMoveLeft() { sendByte(0, 0); }
    public static final void sendMoveRight() { sendByte(0, 1); }
    public static final void sendJump() { sendEmpty(1); }
    public static final void sendJumpBoost() { sendEmpty(2); }
    public static final void sendJumpLeft() { sendEmpty(3); }
    public static final void sendJumpRight() { sendEmpty(4); }
    public static final void sendJumpBoostLeft() { sendEmpty(5); }
    public static final void sendJumpBoostRight() { sendEmpty(6); }
    public static final void sendClimb() { sendEmpty(20); }
    public static final void sendSpeedBoost() { sendEmpty(21); }
    public static final void sendDeath() { sendEmpty(16); }
    public static final void sendFlagTaken(byte flag) { sendByte(14, flag); }
    public static final void sendFlagScored(byte flag) { sendByte(15, flag); }
    /**
     * The flag goes as one byte: 1 for paused, 0 for running.
     */
    public static final void sendPause(boolean paused) { sendByte(23, paused ? 1 : 0); }

    public static final synchronized void sendFire(short stamina) {
        begin(7);
        putShort(stamina);
        send();
    }

    /**
     * Uses packet id 8 and the same layout as sendItemValue, so the two look identical to the
     * receiver.
     */
    public static final void sendAiMode(byte value, byte actor) {
        sendItemValue(value, actor);
    }

    public static final synchronized void sendItemValue(byte value, byte actor) {
        begin(8);
        packet.write(value);
        packet.write(actor);
        send();
    }

    public static final synchronized void sendHp(short hp, byte lives) {
        begin(9);
        putShort(hp);
        packet.write(lives);
        send();
    }

    public static final synchronized void sendStamina(int value, byte actor) {
        begin(10);
        putInt(value);
        packet.write(actor);
        send();
    }

    public static final synchronized void sendHpValue(int hp, byte actor) {
        begin(11);
        putInt(hp);
        packet.write(actor);
        send();
    }

    /** The local unit's position, hp and stamina; the host adds the rideable units. */
    public static final synchronized void sendSync() {
        // The local unit is the player at GameLogic.playerIndex.
        Unit2 unit = MainGameCanvas.players[GameLogic.playerIndex];
        begin(12);
        putInt(unit.sprite.x);
        putInt(unit.sprite.y);
        putInt(unit.hp);
        putShort(unit.stamina);
        Unit[] units = MainGameCanvas.level.units;
        // Only in Bluetooth mode 0, and only when the level has units, does the packet go on with
        // the unit count and then x and y of each non-null unit. Otherwise it ends after stamina.
        if (MainGameCanvas.getBtMode() == 0 && units != null) {
            putInt(units.length);
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    putInt(units[i].sprite.x);
                    putInt(units[i].sprite.y);
                }
            }
        }
        send();
    }

    public static final synchronized void sendItemSpawned(int actor, byte action, byte pending) {
        begin(13);
        putInt(actor);
        packet.write(action);
        packet.write(pending);
        send();
    }

    public static final synchronized void sendItemExpired(int actor) {
        begin(17);
        putInt(actor);
        send();
    }

    /** A bush shot on this phone: its index in level.grasses. */
    public static final synchronized void sendBushHit(int index) {
        begin(19);
        putInt(index);
        send();
    }

    public static final synchronized void sendSetup(int world, int map, int enemies, int flags) {
        begin(18);
        putInt(world);
        putInt(map);
        putInt(enemies);
        putInt(flags);
        send();
    }

    /** The last packet of a game: the sender closes its side after it. */
    public static final synchronized void sendGameOver(boolean won) {
        begin(22);
        packet.write(won ? 1 : 0);
        // This is the one packet here that goes through sendLast instead of send.
        controller.sendLast(packet.toByteArray());
    }
}
