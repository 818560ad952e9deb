package unnamed;

// SKELETON: declared so the build compiles; the Bluetooth issue fills it in.
public final class NetworkSender {
    public static BluetoothController controller;

    public static final void sendMoveLeft() { }
    public static final void sendMoveRight() { }
    public static final void sendJump() { }
    public static final void sendCrouch() { }
    public static final void sendJumpLeft() { }
    public static final void sendJumpRight() { }
    public static final void sendCrouchLeft() { }
    public static final void sendCrouchRight() { }
    public static final void sendFire(short stamina) { }
    public static final void sendAiMode(byte value, byte actor) { }
    public static final void sendHp(short hp, byte lives) { }
    public static final void sendItemValue(int value, byte actor) { }
    public static final void sendHpValue(int hp, byte actor) { }
    public static final void sendSync() { }
    public static final void sendItemSpawned(int actor, byte action, byte pending) { }
    public static final void sendFlagTaken(byte flag) { }
    public static final void sendFlagScored(byte flag) { }
    public static final void sendDeath() { }
    public static final void sendItemExpired(int actor) { }
    public static final void sendSetup(int world, int map, int enemies, int flags) { }
    public static final void sendSpecial() { }
    public static final void sendSpeedBoost() { }
    public static final void sendGameOver(boolean won) { }
    public static final void sendPause(boolean paused) { }
}
