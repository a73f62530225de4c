/*
 * Runs an over-the-air firmware upgrade of a BLE device through a bound BluetoothLeService and the
 * broadcasts it sends. onCreate registers the receiver and onResume binds the service and
 * connects. From there the receiver drives the steps: connect, discover services, send the
 * connection data, query the header after a "SUCC" status, then report onUpgradeReady. The caller
 * then calls startProgramming, which loads the image file and writes its header. After that, each
 * block-request notification is answered by sendBlock from imageBuffer. The programming flag,
 * progInfo and the characteristic fields are shared between the caller's methods and the receiver.
 */
package com.dorsario.lock.library.firmware;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorsario.lock.library.TslBluetoothManager;
import com.dorsario.lock.library.util.Conversion;
import com.dorsario.lock.library.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FwUpgradeHelper {

    /**
     * onUpgradeReady is called directly from the receiver, while onProgressChanged and
     * onUpgradeSuccess are posted with runOnUiThread.
     */
    public interface FwUpgradeHelperCallBack {
        void onUpgradeReady();

        void onUpgradeSuccess();

        void onProgressChanged(int progress);
    }

    private static final String TAG = "FwUpgradeHelper";
    /**
     * Payload bytes per block write, which also gives the byte offset of a block: block n starts
     * at n * 16.
     */
    private static final int OAD_BLOCK_SIZE = 16;
    /**
     * Used only in ProgInfo.reset, where imgLength is read as a count of 4-byte words, so each
     * 16-byte block covers 4 of them.
     */
    private static final int HAL_FLASH_WORD_SIZE = 4;
    private static final String FWUPGRADE_SERV_UUID = "f000ffc0-0451-4000-b000-000000000000";
    private static final String AUX_SERV_UUID = "000018f0-0000-1000-8000-00805f9b34fb";

    /**
     * 256 KiB holding the image file. loadImage fills it, and sendBlock bounds-checks its offset
     * against it before copying.
     */
    private final byte[] imageBuffer = new byte[0x40000];
    /**
     * Reused for every block: bytes 0-1 hold the block number low byte first, and bytes 2-17 hold
     * that block's image data.
     */
    private final byte[] blockBuffer = new byte[18]; // 2-byte hdr + 16 payload
    private final String deviceAddress;
    private final FwUpgradeHelperCallBack callBack;

    // Target image properties
    private ImgHdr targetHdr = new ImgHdr();
    // Extracted from CC2540 target
    private ImgHdr deviceHdr = new ImgHdr();
    private Timer timer = null;

    // Programming state variables
    private ProgInfo progInfo = new ProgInfo();
    private TimerTask timerTask = null;

    /**
     * Null until onServiceConnected runs, and set back to null if the service disconnects.
     */
    private BluetoothLeService bleService;
    private Activity activity;

    private UpgradeReceiver receiver;
    private ServiceConnection serviceConnection;
    private BluetoothGattService fwService;
    private BluetoothGattService auxService;
    private List<BluetoothGattCharacteristic> fwCharacteristics;
    private List<BluetoothGattCharacteristic> auxCharacteristics;
    private BluetoothGattCharacteristic hdrCharacteristic = null;
    private BluetoothGattCharacteristic blockCharacteristic = null;
    private BluetoothGattCharacteristic dataCharacteristic = null;
    private BluetoothGattCharacteristic statusCharacteristic = null;
    private IntentFilter intentFilter;
    private boolean servicesReady = false;
    /**
     * Set by startProgramming and cleared on disconnect. Block-request notifications are acted on
     * only while it is true.
     */
    private boolean programming = false;

    public FwUpgradeHelper(String deviceAddress, FwUpgradeHelperCallBack callBack) {
        this.deviceAddress = deviceAddress;
        this.callBack = callBack;
    }

    /**
     * Must run before onResume, which uses the stored activity to bind the service. Besides
     * registering for the six GATT actions, it keeps the screen on for the length of the upgrade.
     */
    public void onCreate(Activity activity) {
        this.activity = activity;

        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_DATA_NOTIFY");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_DATA_WRITE");
        intentFilter.addAction("com.example.ti.ble.common.ACTION_DATA_READ");

        receiver = new UpgradeReceiver();
        // Only this app's BluetoothLeService sends these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.activity.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Undoes onCreate and onResume: it clears the keep-screen-on flag, unregisters the receiver,
     * unbinds the service and drops the activity reference.
     */
    public void onDestroy() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer = null;

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Unregister broadcast receiver
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }

        // Unbind from the Bluetooth LE service
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
            serviceConnection = null;
        }

        activity = null;
    }

    /**
     * Binds only while bleService is null. Once bound, it initializes the service and connects to
     * deviceAddress; connect is still attempted after a failed initialize, which only shows a
     * toast.
     */
    public void onResume() {
        // Bind to the Bluetooth LE service
        if (bleService == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    bleService = ((BluetoothLeService.LocalBinder) service).getService();

                    if (!bleService.initialize()) {
                        Toast.makeText(activity, "Unable to initialize BluetoothLeService", Toast.LENGTH_SHORT).show();
                    }

                    // Attempt to connect
                    bleService.connect(deviceAddress);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    bleService = null;
                    Log.w(TAG, "onServiceDisconnected");
                }
            };
            activity.bindService(new Intent(activity, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Loads the image type opposite to the one the device reports. For example, a device version
     * of 0x0003 (odd) loads file "A" and an even version loads "B", so it needs deviceHdr from the
     * header notification first. The 12-byte header carries version and length low byte first,
     * then the 4 uid bytes; bytes 8-11 stay zero. progInfo.reset must follow loadImage because it
     * derives blockCount from targetHdr.imgLength.
     */
    public void startProgramming() {
        // Open image file
        String fileName = (deviceHdr.imgVersion & 1) == 1 ? "A" : "B";

        if (!loadImage(fileName)) {
            return;
        }

        Log.i(TAG, "Programming started\n");
        programming = true;

        byte[] buf = new byte[12];
        buf[0] = Conversion.loUint16(targetHdr.imgVersion);
        buf[1] = Conversion.hiUint16(targetHdr.imgVersion);
        buf[2] = Conversion.loUint16(targetHdr.imgLength);
        buf[3] = Conversion.hiUint16(targetHdr.imgLength);
        System.arraycopy(targetHdr.uid, 0, buf, 4, 4);
        hdrCharacteristic.setValue(buf);
        bleService.writeCharacteristic(hdrCharacteristic);
        progInfo.reset();
    }

    /**
     * Writes 0x00 and then 0x01 to the header characteristic, making up to 5 attempts. An attempt
     * counts as done only if both writes return 0, and the second write is skipped when the first
     * fails. The device's reply arrives as a header notification in the receiver.
     */
    private void queryTargetImageInfo() {
        int ok = 1;
        int count = 0;
        while (ok != 0 && count < 5) {
            count++;
            ok = bleService.writeCharacteristic(hdrCharacteristic, (byte) 0x00);
            if (ok == 0) {
                ok = bleService.writeCharacteristic(hdrCharacteristic, (byte) 0x01);
            }
        }

        Log.i(TAG, "getTargetImageInfo " + count);
    }

    /**
     * Sleeps 20 ms before each chunk write, so the calling thread (the receiver here) blocks for
     * about 20 ms per chunk. Chunks become bytes through String.getBytes with the platform default
     * charset.
     */
    private void sendDataList() {
        for (String data : getDataList()) {

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte[] dataByte = data.getBytes();

            dataCharacteristic.setValue(dataByte);
            bleService.writeCharacteristic(dataCharacteristic);
        }
    }

    /**
     * Splits the stored connection data plus the four appended characters into chunks of at most
     * 17 characters. For example, a 40-character string gives count 3: [0,17), [17,34) and the
     * remainder [34,40).
     */
    private List<String> getDataList() {

        String data = Utils.getUpgradAutoLockData(activity, deviceAddress, false);

        Log.i(TAG, "Conn Parameter: " + data);

        // Append the terminator sequence
        char c11 = 0x0B;
        char c124 = 0x7c;
        char c125 = 0x7d;
        char c126 = 0x7e;
        // The empty strings force string concatenation; adding the chars directly would sum their
        // numeric values into an int.
        data += (c11 + "" + c124 + "" + c125 + "" + c126);

        List<String> dataList = new ArrayList<String>();

        int dataLen = 17;

        int count = data.length() % dataLen == 0 ? data.length() / dataLen : data.length() / dataLen + 1;

        for (int i = 0; i < count; i++) {
            String split;
            if (i + 1 == count) {
                split = data.substring(i * dataLen, data.length());
            } else {
                split = data.substring(i * dataLen, i * dataLen + dataLen);
            }
            dataList.add(split);
        }

        return dataList;
    }

    /**
     * The device picks the block. index resets blockIndex and byteOffset, so a repeated or earlier
     * index is sent again. Nothing is sent once blockIndex reaches blockCount or the index is
     * outside [0, blockCount).
     */
    private void sendBlock(int index) {
        if (programming == false)
            return;

        if (progInfo.blockIndex >= progInfo.blockCount) {
            return;
        }

        if (index < 0 || index >= progInfo.blockCount) {
            Log.w(TAG, "Requested block out of range: " + index);
            return;
        }

        if (progInfo.byteOffset < 0 || progInfo.byteOffset > imageBuffer.length - OAD_BLOCK_SIZE) {
            Log.w(TAG, "Image offset out of range: " + progInfo.byteOffset);
            return;
        }

        programming = true;

        // The short cast limits block numbers to 32767, matching the short blockCount.
        progInfo.blockIndex = (short) index;
        progInfo.byteOffset = index * OAD_BLOCK_SIZE;

        blockBuffer[0] = Conversion.loUint16(progInfo.blockIndex);
        blockBuffer[1] = Conversion.hiUint16(progInfo.blockIndex);
        System.arraycopy(imageBuffer, progInfo.byteOffset, blockBuffer, 2, OAD_BLOCK_SIZE);
        blockCharacteristic.setValue(blockBuffer);
        if (TslBluetoothManager.DEBUG_LOG())
            Log.d(TAG, String.format("TX Block %02x%02x", blockBuffer[1], blockBuffer[0]));
        // Progress advances only when the non-blocking write returns true; a failed write leaves
        // the indices at the requested block.
        boolean ok = bleService.writeCharacteristicNonBlock(blockCharacteristic);
        if (ok) {
            progInfo.blockIndex++;
            progInfo.byteOffset += OAD_BLOCK_SIZE;
            // Uses integer arithmetic. For example, blockIndex 100 of blockCount 1024 gives 9;
            // progress is posted only when blockIndex is a multiple of 100.
            final int percent = progInfo.blockIndex * 100 / progInfo.blockCount;
            if (TslBluetoothManager.DEBUG_LOG()) {
                Log.d(TAG, "" + percent);
            }
            if (progInfo.blockIndex % 100 == 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onProgressChanged(percent);
                    }
                });
            }

            // Success is reported as soon as the last block is written, without any further
            // message from the device.
            if (progInfo.blockIndex == progInfo.blockCount) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onProgressChanged(100);
                        callBack.onUpgradeSuccess();
                    }
                });
            }
        }
    }

    /**
     * Maps "A" or "B" to the last matching file found. It is never cleared, so entries from
     * earlier scans remain.
     */
    Map<String, File> fileMap = new HashMap<String, File>();

    /**
     * Walks the tree recursively. A file is kept if its name starts with A or B, has at least one
     * more character and ends in ".bin": "A_v2.bin" is stored under "A", but "A.bin" matches
     * neither pattern.
     */
    void indexFiles(File file) {
        File[] list = file.listFiles();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) {
                indexFiles(list[i]);
            } else {
                if (list[i].getName().matches("A.+\\.bin$")) {
                    fileMap.put("A", list[i]);
                    continue;
                }
                if (list[i].getName().matches("B.+\\.bin$")) {
                    fileMap.put("B", list[i]);
                    continue;
                }
            }

        }
    }

    /**
     * Load the firmware image of the given type from internal storage into
     * the image buffer and extract its header information. If the file
     * cannot be opened a message is written to the log and false is returned.
     */
    private boolean loadImage(String fileName) {
        // Reads the file with one read call of at most imageBuffer.length bytes. The header comes
        // from bytes 4-11: version from bytes 4-5 and length from bytes 6-7 (passed high-index
        // first, as the device header is), then uid from bytes 8-11. Image type follows the
        // version's low bit.
        boolean result = false;

        try {
            File upgradeFile = new File(activity.getFilesDir(), "upgrade/fw/ble/");
            indexFiles(upgradeFile);
            File file = fileMap.get(fileName);
            if (file == null) {
                throw new FileNotFoundException(fileName);
            }
            InputStream is = new FileInputStream(file);

            is.read(imageBuffer, 0, imageBuffer.length);
            is.close();
            result = true;
        } catch (IOException ex) {
            Log.w(TAG, "File open failed: " + fileName + "\n");
            return false;
        }

        // Create target image header
        targetHdr.imgVersion = Conversion.buildUint16(imageBuffer[5], imageBuffer[4]);
        targetHdr.imgLength = Conversion.buildUint16(imageBuffer[7], imageBuffer[6]);
        targetHdr.imgType = ((targetHdr.imgVersion & 1) == 1) ? 'B' : 'A';
        System.arraycopy(imageBuffer, 8, targetHdr.uid, 0, 4);

        Log.i(TAG, "file ImgHdr: " + targetHdr);
        return result;
    }

    /**
     * Runs every step after binding, switching on the broadcast action. It reads and writes the
     * helper's characteristic and state fields.
     */
    class UpgradeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A failed or missing status is taken as GATT_FAILURE, so discovery starts only on a
            // successful connect.
            if ("com.example.ti.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
                int status = intent.getIntExtra("com.example.ti.ble.common.EXTRA_STATUS",
                        BluetoothGatt.GATT_FAILURE);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Status is SUCCESS, we have just connected
                    BluetoothLeService.getBtGatt().discoverServices();
                }
            } else if ("com.example.ti.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Stops answering block requests, then closes and reconnects to the same address.
                // A later connect repeats discovery and resends the data list.
                programming = false;
                bleService.close();

                //reconnect
                bleService.connect(deviceAddress);
            } else {
                // Get status if available
                int status = intent.getIntExtra("com.example.ti.ble.common.EXTRA_STATUS", 0x00);
                // Here a missing status defaults to 0, which equals GATT_SUCCESS, so a discovery
                // broadcast without the extra counts as successful.
                if ("com.example.ti.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> services = bleService
                                .getSupportedGattServices();
                        // Services are matched by UUID string; if a UUID appears twice, the later
                        // one is kept.
                        for (int i = 0; i < services.size(); i++) {
                            BluetoothGattService svc = services.get(i);
                            if (FWUPGRADE_SERV_UUID.equals(svc.getUuid().toString())) {
                                fwService = svc;
                            } else if (AUX_SERV_UUID.equals(svc.getUuid().toString())) {
                                auxService = svc;
                            }
                        }
                        if (fwService != null) {
                            fwCharacteristics = fwService.getCharacteristics();
                        }

                        if (auxService != null) {
                            auxCharacteristics = auxService.getCharacteristics();
                        }

                        // Characteristics are taken by position: firmware 0 is the header and 1
                        // the block; aux 0 is status and 1 is data. This requires exactly 2
                        // firmware characteristics and at least 3 aux ones.
                        servicesReady = fwCharacteristics != null && auxCharacteristics != null
                                && fwCharacteristics.size() == 2
                                && auxCharacteristics.size() >= 3;
                        if (servicesReady) {
                            hdrCharacteristic = fwCharacteristics.get(0);
                            blockCharacteristic = fwCharacteristics.get(1);
                            statusCharacteristic = auxCharacteristics.get(0);
                            dataCharacteristic = auxCharacteristics.get(1);
                            // Enable notifications for incoming data
                            blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            bleService.setCharacteristicNotification(blockCharacteristic, true);
                            bleService.setCharacteristicNotification(hdrCharacteristic, true);
                            bleService.setCharacteristicNotification(statusCharacteristic, true);
                            dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            // The next step comes from the status notification; a status value
                            // containing "SUCC" triggers queryTargetImageInfo.
                            sendDataList();
                        }
                    }
                } else if ("com.example.ti.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
                    // Get characteristic
                    byte[] value = intent.getByteArrayExtra("com.example.ti.ble.common.EXTRA_DATA");
                    String uuidStr = intent.getStringExtra("com.example.ti.ble.common.EXTRA_UUID");

                    if (TslBluetoothManager.DEBUG_LOG()) {
                        Log.d(TAG, uuidStr
                                + ", "
                                + Conversion.BytetohexString(value, value.length)
                                + ", "
                                + new String(value));
                    }

                    // Find the correct characteristic updated
                    if (uuidStr.equals(hdrCharacteristic.getUuid().toString())) {
                        // The header reply gives the version in bytes 0-1 and the length in bytes
                        // 2-3. The version's low bit gives the type: odd is 'B', even is 'A'.
                        deviceHdr.imgVersion = Conversion.buildUint16(value[1],
                                value[0]);
                        deviceHdr.imgType = (deviceHdr.imgVersion & 0x01) == 1 ? 'B'
                                : 'A';
                        deviceHdr.imgLength = Conversion.buildUint16(value[3], value[2]);
                        Log.i(TAG, "device ImgHdr: " + deviceHdr);
                        callBack.onUpgradeReady();
                    } else if (uuidStr.equals(blockCharacteristic.getUuid().toString())) {
                        if (programming) {
                            // Block number, low byte first. For example, value {0x05, 0x01}
                            // requests block 0x0105 = 261.
                            sendBlock((value[1] << 8 & 0xff00)
                                    + (value[0] & 0xff));
                        }
                    } else if (uuidStr.equals(statusCharacteristic.getUuid().toString())) {
                        // Decoded with the default charset; any reply containing "SUCC" starts the
                        // header query, and other replies are ignored.
                        String s = new String(value);
                        if (s.contains("SUCC")) {
                            queryTargetImageInfo();
                        }
                    }

                } else if ("com.example.ti.ble.common.ACTION_DATA_WRITE".equals(action)) {
                    // Only failed writes are reported; successful write confirmations change no
                    // state.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Toast.makeText(context, "GATT error: status="
                                + status, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (TslBluetoothManager.DEBUG_LOG())
                        Log.w(TAG, "Unknown action: " + action);
                }
            }
        }
    }

    /**
     * Status and image identification data for the programmer
     */
    private class ProgInfo {
        int byteOffset = 0; // next location in buffer to be downloaded
        short blockIndex = 0; // next Block number to be downloaded
        short blockCount = 0; // number of blocks in the current file
        int sentCount = 0;

        /**
         * Called by startProgramming after each image load. Example: imgLength 4096 words gives
         * 4096 / (16 / 4) = 1024 blocks of 16 bytes, i.e. 16384 bytes.
         */
        void reset() {
            byteOffset = 0;
            blockIndex = 0;
            sentCount = 0;
            blockCount = (short) (targetHdr.imgLength / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
        }
    }

    /**
     * Image header information
     */
    private class ImgHdr {
        /**
         * The low bit marks the image type: odd is 'B', even is 'A'.
         */
        short imgVersion;
        /**
         * Counted in 4-byte flash words, not bytes, as ProgInfo.reset uses it.
         */
        short imgLength;
        Character imgType;
        /**
         * Copied from image bytes 8-11 and sent as bytes 4-7 of the header write.
         */
        byte[] uid = new byte[4];

        /**
         * Prints only length and type, not version or uid.
         */
        @Override
        public String toString() {
            return "ImgHdr{" +
                    "len=" + imgLength +
                    ", imgType=" + imgType +
                    '}';
        }
    }

}
