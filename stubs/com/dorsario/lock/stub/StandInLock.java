/*
 * Stand-in, not product code: a door lock (a device, which is not rebuilt) on Robolectric's
 * Bluetooth. It keeps its own state (password, chip id, admin and paired users with their
 * indexes, authorisation count, battery, category, lock type, running firmware image) and
 * computes every reply from the frame it gets, in the wire formats of shared/DESIGN.md:
 * - lock commands over GATT service 18f0 (write 2af1, notify 2af0);
 * - the BLE firmware upgrade (OAD) over service ffc0 and the 18f0 status and data characteristics;
 * - the classic firmware upgrade over an RFCOMM socket (see ShadowLockSocket).
 */
package com.dorsario.lock.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dorsario.lock.library.util.Unit8;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInLock {
    public static final String FACTORY_PASSWORD = "123456";
    private static final String TERMINATOR = "\u000B|}~";
    private static final Map<String, StandInLock> LOCKS = new ConcurrentHashMap<>();

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID oad(String id) {
        return UUID.fromString("f000" + id + "-0451-4000-b000-000000000000");
    }

    private String password = FACTORY_PASSWORD;
    private final String chipId = "C0FFEE0000000000000000A1";
    private String adminId;
    private final Map<String, String> users = new HashMap<>();
    private int nextIndex = 1;
    private int authCount;
    private final int battery = 87;
    private final int category = 6;
    private final String lockType = "001";
    /** How many of the next command frames are answered "busy" (3008). */
    private int busyReplies;
    /** Running firmware image: version and length in 4-byte words. */
    private short imageVersion = 0x0002;
    private short imageWords = 0x0100;
    private int blocksToReceive;
    /** How many command frames it has answered. */
    private int framesAnswered;
    /** Milliseconds the next command frame waits for its reply; -1 drops the link instead. */
    private int nextReplyDelay;
    /** Whether links offer the firmware (OAD) service. */
    private boolean firmwareService = true;
    /** Image blocks received, by index, once a header came; a block asked for once more after the next one. */
    private byte[] image;
    private int askAgainFor = -1;
    /** Serial upgrade: headers still to refuse, records to take before the link drops, records taken. */
    private int headersToRefuse;
    private int recordsBeforeDrop = -1;
    private int records;
    private int serialLinks;

    /** Puts a lock at address, answering every GATT link and RFCOMM socket made to it. */
    public static StandInLock at(String address) {
        StandInLock lock = new StandInLock();
        LOCKS.put(address, lock);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .setGattConnectionInterceptor(lock::attach);
        return lock;
    }

    static StandInLock find(String address) {
        return LOCKS.get(address);
    }

    public synchronized void answerBusy(int replies) {
        busyReplies = replies;
    }

    public synchronized void withoutFirmwareService() {
        firmwareService = false;
    }

    public synchronized void askAgainFor(int block) {
        askAgainFor = block;
    }

    public synchronized byte[] image() {
        return image == null ? null : image.clone();
    }

    public synchronized void refuseHeaders(int count) {
        headersToRefuse = count;
    }

    public synchronized void dropSerialAfter(int records) {
        recordsBeforeDrop = records;
    }

    public synchronized int records() {
        return records;
    }

    public synchronized int serialLinks() {
        return serialLinks;
    }

    public synchronized void delayNextReply(int ms) {
        nextReplyDelay = ms;
    }

    private synchronized int takeReplyDelay() {
        int delay = nextReplyDelay;
        nextReplyDelay = 0;
        return delay;
    }

    public synchronized int framesAnswered() {
        return framesAnswered;
    }

    public synchronized String password() {
        return password;
    }

    // ------------------------------------------------------------------ GATT

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService aux = new BluetoothGattService(uuid16("18f0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(uuid16("2af0"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        status.addDescriptor(new BluetoothGattDescriptor(uuid16("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(uuid16("2af1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        aux.addCharacteristic(status);
        aux.addCharacteristic(data);
        aux.addCharacteristic(new BluetoothGattCharacteristic(uuid16("2af2"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        BluetoothGattService fw = new BluetoothGattService(oad("ffc0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic identify = new BluetoothGattCharacteristic(oad("ffc1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic block = new BluetoothGattCharacteristic(oad("ffc2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        fw.addCharacteristic(identify);
        fw.addCharacteristic(block);
        shadow.addDiscoverableService(aux);
        if (firmwareService) {
            shadow.addDiscoverableService(fw);
        }
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{status, identify, block}) {
            shadow.allowCharacteristicNotification(c);
        }
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(gatt, app, status, identify, block));
        shadow.notifyConnection(gatt.getDevice().getAddress());
    }

    /** Passes the app's GATT events on and answers what the app writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic status, identify, block;
        private final StringBuilder received = new StringBuilder();

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic status,
             BluetoothGattCharacteristic identify, BluetoothGattCharacteristic block) {
            this.gatt = gatt;
            this.app = app;
            this.status = status;
            this.identify = identify;
            this.block = block;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int newState) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                app.onConnectionStateChange(g, s, newState);
                return;
            }
            // As on a phone, the end of a link that the app drops is reported a little later,
            // and not once the app has closed it.
            later(50, () -> {
                if (!shadowOf(g).isClosed()) {
                    app.onConnectionStateChange(g, s, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            if (shadowOf(g).isClosed()) {
                return; // a closed link discovers nothing
            }
            app.onServicesDiscovered(g, s);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            app.onDescriptorWrite(g, d, s);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            // The value is read before the app's callback, which may write the next packet.
            byte[] value = c.getValue().clone();
            String uuid = c.getUuid().toString();
            if (uuid.startsWith("00002af1")) {
                received.append(new String(value, StandardCharsets.ISO_8859_1));
            }
            app.onCharacteristicWrite(g, c, s);
            if (uuid.startsWith("00002af1")) {
                int end = received.indexOf(TERMINATOR);
                if (end >= 0) {
                    String frame = received.substring(0, end);
                    received.setLength(0);
                    if (frame.length() == 64) {
                        send(status, autoLockReply(frame).getBytes(StandardCharsets.ISO_8859_1));
                    } else {
                        int delay = takeReplyDelay();
                        if (delay < 0) {
                            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                            return;
                        }
                        byte[] reply = (command(frame) + TERMINATOR).getBytes(StandardCharsets.ISO_8859_1);
                        Runnable answer = () -> {
                            for (int i = 0; i < reply.length; i += 20) {
                                send(status, Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                            }
                        };
                        if (delay == 0) {
                            answer.run();
                        } else {
                            later(delay, answer);
                        }
                    }
                }
            } else if (uuid.equals(identify.getUuid().toString())) {
                if (value.length == 1 && value[0] == 1) {
                    send(identify, runningImage());
                } else if (value.length == 12 && startImage(value)) {
                    send(block, new byte[]{0, 0});
                }
            } else if (uuid.equals(block.getUuid().toString())) {
                byte[] reply = block(value);
                if (reply != null) {
                    send(block, reply);
                }
            }
        }

        /** Runs action on its own thread after ms milliseconds. */
        private void later(long ms, Runnable action) {
            new Thread(() -> {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    return;
                }
                action.run();
            }).start();
        }

        private void send(BluetoothGattCharacteristic c, byte[] value) {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        }
    }

    /** Answers one command frame: requestId(2) UUID(24) secret(6) and the command's payload. */
    synchronized String command(String frame) {
        framesAnswered++;
        if (busyReplies > 0) {
            busyReplies--;
            return "FAIL3008";
        }
        String id = frame.substring(0, 2);
        String uuid = frame.substring(2, 26);
        String secret = frame.substring(26, 32);
        String payload = frame.substring(32);
        if (!secret.equals(password)) {
            return "FAIL3001";
        }
        if (id.equals("07")) {
            if (adminId == null) {
                adminId = uuid;
            }
            String index = users.get(uuid);
            if (index == null) {
                index = String.format("%04d", nextIndex++);
                users.put(uuid, index);
            }
            return "SUCC" + chipId + adminId + String.format("%03d%02d", battery, category) + password
                    + String.format("%03d", authCount) + index + lockType;
        }
        String index = users.get(uuid);
        if (index == null || (!id.equals("03") && !payload.equals("00" + index))) {
            return "FAIL3002";
        }
        switch (id) {
            case "05":
                authCount++;
                return "SUCC" + adminId + String.format("%03d%03d", battery, authCount);
            case "06":
                return "SUCC";
            default:
                if (!uuid.equals(adminId)) {
                    return "FAIL3003";
                }
                if (id.equals("03")) {
                    password = payload;
                } else {
                    users.clear();
                    adminId = null;
                    if (id.equals("04")) {
                        password = FACTORY_PASSWORD;
                        authCount = 0;
                    }
                }
                return "SUCC";
        }
    }

    private String key() {
        return password + password + password.substring(0, 4);
    }

    /** True when the first 48 characters decrypt to text that starts with "9" + the password. */
    private boolean opens(String text) {
        if (text.length() < 48) {
            return false;
        }
        String plain = Unit8.DecryStrHex(text.substring(0, 16), key());
        return plain.startsWith("9" + password);
    }

    private synchronized String autoLockReply(String frame) {
        return opens(frame) ? "SUCC" : "FAIL3001";
    }

    /** The running image header: version lo, hi, length in 4-byte words lo, hi. */
    private synchronized byte[] runningImage() {
        return new byte[]{(byte) imageVersion, (byte) (imageVersion >> 8), (byte) imageWords, (byte) (imageWords >> 8)};
    }

    /** A 12-byte header starts an image upload; true when it has blocks to ask for. */
    private synchronized boolean startImage(byte[] header) {
        int words = (header[2] & 0xFF) | (header[3] & 0xFF) << 8;
        blocksToReceive = words / 4;
        image = new byte[words * 4];
        imageVersion = (short) ((header[0] & 0xFF) | (header[1] & 0xFF) << 8);
        imageWords = (short) words;
        return blocksToReceive > 0;
    }

    /** Each block (index lo, hi + 16 bytes) is kept and answered with the request for the next one. */
    private synchronized byte[] block(byte[] value) {
        int next = ((value[0] & 0xFF) | (value[1] & 0xFF) << 8) + 1;
        System.arraycopy(value, 2, image, (next - 1) * 16, 16);
        if (askAgainFor >= 0 && next == askAgainFor + 2) {
            next = askAgainFor;
            askAgainFor = -1;
        }
        return next < blocksToReceive ? new byte[]{(byte) next, (byte) (next >> 8)} : null;
    }

    // ---------------------------------------------------------- serial link

    /** Starts the serial receiver of the classic upgrade on one socket's streams. */
    void serveSerial(InputStream fromApp, OutputStream toApp) {
        synchronized (this) {
            serialLinks++;
        }
        Thread receiver = new Thread(() -> {
            SerialUpgrade upgrade = new SerialUpgrade();
            StringBuilder received = new StringBuilder();
            byte[] buffer = new byte[512];
            try {
                int n;
                while ((n = fromApp.read(buffer)) > 0) {
                    received.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                    int end;
                    while ((end = received.indexOf(TERMINATOR)) >= 0) {
                        String frame = received.substring(0, end);
                        received.delete(0, end + TERMINATOR.length());
                        String reply = upgrade.reply(frame);
                        if (reply == null) {
                            toApp.close();
                            return; // the link drops
                        }
                        toApp.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                        toApp.flush();
                        if (reply.equals("FAILELSE")) {
                            return; // a refused header ends the lock's side of the link
                        }
                    }
                }
            } catch (IOException e) {
                // the app closed or left the link
            }
        }, "stand-in lock serial");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** One classic upgrade: the reset header, then EEPROM records, then code records. */
    private class SerialUpgrade {
        private boolean opened;
        private boolean codePhase;
        private int eepromEnd;
        private int eepromSum;

        String reply(String frame) {
            synchronized (StandInLock.this) {
                if (!opened) {
                    if (!opens(frame) || frame.length() < 52 || headersToRefuse-- > 0) {
                        return "FAILELSE";
                    }
                    opened = true;
                    eepromEnd = Integer.parseInt(frame.substring(48, 50), 16);
                    return "UPDATASUCC";
                }
            }
            boolean valid = frame.startsWith(":") && byteSum(frame.substring(1)) == 0;
            synchronized (StandInLock.this) {
                if (recordsBeforeDrop-- == 0) {
                    return null;
                }
                if (valid) {
                    records++;
                }
            }
            if (codePhase) {
                return valid ? "upcosucc" : "upcofail";
            }
            if (!valid) {
                return "upeefail";
            }
            String hex = frame.substring(1);
            eepromSum = (eepromSum + byteSum(hex.substring(8, hex.length() - 2))) & 0xFF;
            if (((eepromSum + eepromEnd) & 0xFF) == 0) {
                codePhase = true;
                return "upeesuccupeefinish";
            }
            return "upeesucc";
        }
    }

    private static int byteSum(String hex) {
        int sum = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return sum & 0xFF;
    }
}
