/*
 * Pushes a firmware upgrade to a lock over a classic Bluetooth RFCOMM serial-port socket.
 * ConnectCommod checks its inputs, turns the adapter on if needed, closes earlier streams and
 * socket, creates a new socket and calls runUpgrade. runUpgrade connects, sends the reset command
 * and waits for its acknowledgement, then sends the EEPROM packets and afterwards the code
 * packets, waiting for a per-packet acknowledgement and a finish token for each list. Outgoing
 * frames are payload bytes plus a fixed four-byte trailer, and replies are read as text and
 * searched for fixed tokens. Results go to the Handler from setHandler, directly or through
 * statusHandler, and the adapter and socket are static, so all instances share them.
 */
package com.dorsario.lock.library.firmware;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorsario.lock.library.TslBluetoothManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * 通过 RfcommSocket 向设备发送固件升级数据
 */
@SuppressLint("DefaultLocale")
public class UpgradeConnectUtils {
    /**
     * Serial Port Profile UUID, so the socket reaches the lock's plain serial-port service.
     */
    private static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Receives progress and result messages (what values 251, 253, 255, 9001, 9002, 1001 and 2001
     * to 2003); it is used without null checks, so setHandler must be called before ConnectCommod.
     */
    private Handler mHandler;
    /**
     * 初始化句柄，在更新完后UI更新进度用的
     *
     * @param handler
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * 蓝牙适配器
     */
    protected static BluetoothAdapter bluetoothAdapter;

    /**
     * 蓝牙Socket
     */
    protected static BluetoothSocket bluetoothSocket;

    /**
     * 蓝牙设备
     */
    BluetoothDevice device;

    /**
     * 蓝牙输出流
     */
    OutputStream outputStream = null;

    /**
     * 蓝牙输入流
     */
    InputStream inputStream = null;

    /**
     * upgrade eeprom 数据包
     */
    List<String> eepromPackets;

    /**
     * upgrade code size 数据包
     */
    List<String> codePackets;

    /**
     * 已发送成功的包数
     */
    int sentPacketCount = 0;

    /**
     * EEPROM 升级完成
     */
    public static final int SUCC_EEPROM_ALL_PACK_SUCC = 1001;

    /**
     * 错误：升级失败
     */
    public static final int ERROR_ALL_PACK_FAIL = 2001;
    /**
     * 错误：EEPROM升级失败
     */
    public static final int ERROR_EEPROM_ALL_PACK_FAIL = 2002;
    /**
     * 错误：CODE升级失败
     */
    public static final int ERROR_CODE_ALL_PACK_FAIL = 2003;
    /**
     * reset data
     */
    private String resetData;

    /**
     * Holds the text gathered by the most recent CheckSendData or CheckReciveData call; runUpgrade
     * inspects it after each packet loop to see whether the finish token already came with the
     * last acknowledgement.
     */
    private String receivedData = "";

    /**
     * Maps internal status codes 1, 2 and 3 to 251, 253 and 255 on mHandler; built with the
     * no-argument Handler constructor, it binds to the Looper of the thread that creates this
     * object, so those messages are delivered there and not on the upgrade thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler statusHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://重置指令已确认
                    mHandler.sendEmptyMessage(251);
                    break;
                case 2://重置指令未确认
                    mHandler.sendEmptyMessage(253);
                    break;
                case 3://无法建立Socket或获取流
                    mHandler.sendEmptyMessage(255);
                    break;

            }
        }
    };

    /**
     * 连接设备并执行升级
     *
     * @return 1 表示成功，其他为错误码
     */
    public int ConnectCommod(String resetCommand, BluetoothDevice lockDevice, List<String> eepromList, List<String> codeList) {
        // Returns 250 when there are no EEPROM packets, the reset command is empty or there is no
        // adapter; a null or empty code list is accepted and its phase is skipped in runUpgrade.
        if (eepromList == null || eepromList.size() <= 0) //如果要升级的EEPROM 数据包为空
            return 250;

        //如果为空
        if (TextUtils.isEmpty(resetCommand)) {
            return 250;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return 250;
        }
        // Enabling is attempted inline before the socket is made, and the method continues
        // whatever the outcome.
        if (!bluetoothAdapter.isEnabled()) {
            enableBluetooth();
        }
        // The lists are kept by reference and read by index during sending, so they must not
        // change while the upgrade runs.
        resetData = resetCommand;
        codePackets = codeList;
        eepromPackets = eepromList;
        device = lockDevice;
        // An ongoing scan slows an RFCOMM connect, so it is stopped first.
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        // Closes streams and any socket from an earlier run so the send and check methods fetch
        // fresh streams from the new socket.
        getBTDataDataFinish();
        createSocket();

        // runUpgrade blocks for the whole transfer, so this call must not run on the main thread;
        // true becomes 1 and any failure 255, while the detailed reason goes to mHandler.
        return runUpgrade() ? 1 : 255;

    }

    /**
     * @Name：EnableBluetooth
     * @TODO：如果蓝牙没有打开，则打开它
     */
    private void enableBluetooth() {
        // enable() is called again every 50 ms until the adapter turns on, or until enable()
        // refuses. There is no timeout, and an interrupt is logged and the loop keeps polling.
        while (!bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.enable()) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * @Name：CreateSocket
     * @TODO：创建 RFCOMM Socket
     */
    @SuppressLint("NewApi")
    private void createSocket() {
        try {
            // The insecure variant does not need an authenticated link key; if creation throws,
            // status 3 is posted and reaches mHandler as 255.
            bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
        } catch (IOException e) {
            statusHandler.sendEmptyMessage(3);
        }

    }


    /**
     * @return
     * @Name：runUpgrade
     * @TODO：开始升级，发送数据
     */
    @SuppressLint({"NewApi", "DefaultLocale"})
    private boolean runUpgrade() {
        try {
            // Returns false without posting any message when no socket exists.
            if (bluetoothSocket == null) {
                return false;
            }
            receivedData = "";
            // Blocks until the link is up; a failure throws into the catch at the end, which
            // closes the socket and reports ERROR_ALL_PACK_FAIL.
            bluetoothSocket.connect();

            //send reset cmd data
            SendResetDataHandle(resetData);
            // The lock must answer the reset with UPDATASUCC before any packet is sent; FAILELSE,
            // silence followed by end of stream, or a read error aborts and posts 253 through
            // status 2.
            if (!CheckReciveData("UPDATASUCC", "FAILELSE")) {
                statusHandler.sendEmptyMessage(2);
                return false;
            }
            statusHandler.sendEmptyMessage(1);

            //send eeprom packet
            if (eepromPackets != null && eepromPackets.size() > 0) {
                // sentPacketCount is also the index of the next packet to send, so it is reset per
                // phase; it advances only on an acknowledgement, which keeps it equal to i.
                sentPacketCount = 0;
                // Counts consecutive unacknowledged sends of the current packet and returns to
                // zero after each success.
                int tries = 0;
                for (int i = 0; i < eepromPackets.size(); i++) {
                    //Send data
                    SendEEPROMDataHandle();
                    //Receive data
                    if (CheckSendData("upeesucc", "upeefail")) {
                        tries = 0;
                        sentPacketCount++;
                        // Progress message 9001 carries the number of acknowledged EEPROM packets
                        // as a decimal string, for example "3" after the third packet.
                        Message msg = mHandler.obtainMessage();
                        msg.what = 9001;
                        msg.obj = sentPacketCount + "";
                        if (TslBluetoothManager.DEBUG_LOG()) {
                            Log.d("BluetoothGatt", "当前发送eeprom的包数：" + sentPacketCount + "----eeprom 总包数：" + eepromPackets.size());
                        }
                        mHandler.sendMessage(msg);
                    } else if (++tries < 3) {
                        // A packet that is not acknowledged is sent again by undoing the
                        // increment, three tries in all, so a lost link or a device that keeps
                        // answering with the fail token ends the phase.
                        i = i - 1;
                    } else {
                        mHandler.sendEmptyMessage(ERROR_EEPROM_ALL_PACK_FAIL);
                        return false;
                    }
                }

                //end
                if (TextUtils.isEmpty(receivedData)) {
                    if (!CheckSendData("upeefinish", "upeetifail")) {
                        mHandler.sendEmptyMessage(ERROR_ALL_PACK_FAIL);
                        return false;
                    }
                }
                // CheckSendData stops at its first match, so if upeefinish arrived in the same
                // read as the last upeesucc it is already in receivedData and no further wait is
                // made; for example a final read of "upeesuccupeefinish" skips the extra wait.
                if (!receivedData.contains("upeefinish") && !CheckSendData("upeefinish", "upeetifail")) {
                    mHandler.sendEmptyMessage(ERROR_ALL_PACK_FAIL);
                    return false;
                }
            }

            // The code phase is optional and runs only after the EEPROM phase has finished
            // successfully.
            if (codePackets != null && codePackets.size() > 0) {
                sentPacketCount = 0;
                int tries = 0;
                for (int i = 0; i < codePackets.size(); i++) {
                    //Send data
                    try {
                        // Unlike the EEPROM sender, write errors propagate here and end the
                        // upgrade with ERROR_ALL_PACK_FAIL at once, without a retry.
                        SendCodeDataHandle();
                    } catch (IOException e2) {
                        mHandler.sendEmptyMessage(ERROR_ALL_PACK_FAIL);
                        return false;
                    }
                    //Receive data
                    if (CheckSendData("upcosucc", "upcofail")) {
                        tries = 0;
                        sentPacketCount++;
                        Message msg = mHandler.obtainMessage();
                        // Progress message 9002 counts the code phase from one again; only the log
                        // line adds the EEPROM total for an overall figure.
                        msg.what = 9002;
                        msg.obj = sentPacketCount + "";
                        if (TslBluetoothManager.DEBUG_LOG()) {
                            Log.d("BluetoothGatt", "当前发送code的包数：" + (eepromPackets.size() + sentPacketCount) + "----code 总包数：" + codePackets.size());
                        }
                        mHandler.sendMessage(msg);
                    } else if (++tries < 3) {
                        i = i - 1;
                    } else {
                        mHandler.sendEmptyMessage(ERROR_CODE_ALL_PACK_FAIL);
                        return false;
                    }
                }

                //end
                if (TextUtils.isEmpty(receivedData)) {
                    if (!CheckSendData("upcofinish", "upcotifail")) {
                        mHandler.sendEmptyMessage(ERROR_ALL_PACK_FAIL);
                        return false;
                    }
                }
                if (sentPacketCount < codePackets.size() && !receivedData.contains("upcofinish") &&
                        !CheckSendData("upcofinish", "upcotifail")) {
                    mHandler.sendEmptyMessage(ERROR_ALL_PACK_FAIL);
                    return false;
                }
            }
            //updata success
            mHandler.sendEmptyMessage(SUCC_EEPROM_ALL_PACK_SUCC);
            // Reached only after both phases; the success message above is sent even when no code
            // packets were given.
            return true;
        } catch (Exception e) {
            // Any unexpected exception, including a failed connect, closes the socket before
            // reporting; if closing throws, the failure message is not sent.
            try {
                bluetoothSocket.close();
                mHandler.sendEmptyMessage(ERROR_ALL_PACK_FAIL);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

    /***
     * 处理完成
     */
    public void getBTDataDataFinish() {

        // Closes both streams and the shared socket but keeps the socket reference, so later
        // callers see a non-null, closed socket until createSocket or destory replaces it.
        try {
            //还原数据
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            inputStream = null;
            outputStream = null;
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放蓝牙相关引用
     */
    public void destory() {
        // Drops references without closing anything, so getBTDataDataFinish should be called first
        // to release the socket; as the socket and adapter are static, this affects every
        // instance.
        bluetoothSocket = null;
        outputStream = null;
        inputStream = null;
        bluetoothAdapter = null;

    }

    /**
     * @Name：SendEEPROMDataHandle
     * @TODO：发送eeprom数据
     */
    public void SendEEPROMDataHandle() {
        // Without a socket nothing is sent and no error is raised; the following CheckSendData
        // then returns false, which counts as a failed try.
        if (bluetoothSocket == null) {
            return;
        }
        try {
            // The stream is fetched once and reused for every packet until getBTDataDataFinish
            // clears it.
            if (outputStream == null) {
                outputStream = bluetoothSocket.getOutputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            outputStream = null;
        }

        // Sends the packet at sentPacketCount, so a retry resends the same packet until an
        // acknowledgement advances the count.
        String send = eepromPackets.get(sentPacketCount);

        if (TslBluetoothManager.DEBUG_LOG()) {
            Log.d("BluetoothGatt", "Send data:" + send);
        }

        // Frame layout is the payload bytes in the platform default charset followed by four
        // trailer bytes; for example payload "A1" gives 2 + 4 = 6 bytes: 'A', '1', 0x0B, 0x7C,
        // 0x7D, 0x7E.
        int length = send.getBytes().length + 4;
        byte[] msgBuffer = new byte[length];

        byte[] temp = send.getBytes();

        for (int i = 0; i < length - 4; i++) {
            msgBuffer[i] = temp[i];
        }
        msgBuffer[length - 4] = 0x0B;
        msgBuffer[length - 3] = 0x7C;
        msgBuffer[length - 2] = 0x7D;
        msgBuffer[length - 1] = 0x7E;//增加了终止符

        // Write errors are only printed; a lost frame shows up as a missing acknowledgement in
        // CheckSendData and is retried by the caller.
        try {
            outputStream.write(msgBuffer);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送code数据
     *
     * @throws IOException
     */
    public void SendCodeDataHandle() throws IOException {
        // A missing socket returns silently, and the caller's wait for an acknowledgement then
        // reports failure.
        if (bluetoothSocket == null) {
            return;
        }

        if (outputStream == null) {
            outputStream = bluetoothSocket.getOutputStream();
        }

        // Indexed by sentPacketCount, as in SendEEPROMDataHandle, so retries resend the same code
        // packet.
        String send = codePackets.get(sentPacketCount);

        if (TslBluetoothManager.DEBUG_LOG()) {
            Log.d("BluetoothGatt", "Send data:" + send);
        }
        // Same frame as the other senders: payload bytes plus the four-byte trailer.
        int length = send.getBytes().length + 4;
        byte[] msgBuffer = new byte[length];
        byte[] temp = send.getBytes();
        for (int i = 0; i < length - 4; i++) {
            msgBuffer[i] = temp[i];
        }

        msgBuffer[length - 4] = 0x0B;
        msgBuffer[length - 3] = 0x7C;
        msgBuffer[length - 2] = 0x7D;
        msgBuffer[length - 1] = 0x7E;

        // No catch here, so an IOException reaches runUpgrade, which ends the code phase.
        outputStream.write(msgBuffer);
        outputStream.flush();
    }

    /**
     * @param succData
     * @param failData
     * @return
     * @Name：CheckSendData
     * @TODO：检测发送数据接受的返回值是否与成功值一样，或者与失败值一样
     */
    @SuppressLint({"NewApi", "DefaultLocale"})
    public boolean CheckSendData(String succData, String failData) {
        // Returns true on succData or either finish token, and false on failData, an end-of-phase
        // failure token, a read error or an end of input before any match.
        boolean flag = false;
        String received = "";
        byte[] buffer = new byte[512];
        int bytes;
        if (bluetoothSocket == null) {
            return false;
        }
        try {
            // The stream is kept in the field, so later calls continue reading from the same
            // stream.
            if (inputStream == null) {
                inputStream = bluetoothSocket.getInputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            inputStream = null;

        }
        boolean condition = true;
        while (condition) {
            try {
                // read blocks until data arrives and has no timeout, so a lock that stays silent
                // on an open link keeps this call waiting.
                if ((bytes = inputStream.read(buffer)) > 0) {
                    byte[] buf_data = new byte[bytes];
                    for (int j = 0; j < bytes; j++) {
                        buf_data[j] = buffer[j];
                    }
                    String temp = new String(buf_data);
                    if (TslBluetoothManager.DEBUG_LOG()) {
                        Log.d("BluetoothGatt", "Reciver data:" + temp);
                    }
                    // Chunks are joined because a token can be split across reads, such as "upee"
                    // then "succ"; received is local, so each call matches from scratch, and
                    // receivedData exposes the text to runUpgrade.
                    received += temp;
                    receivedData = received;
                    // Tests run in order: success token, failure token in three case forms, either
                    // finish token, then the two end-of-phase failure tokens, which also post
                    // their error; in CheckSendData("upeefinish", "upeetifail") the text
                    // upeetifail hits the failure branch first, so 2002 is not posted and
                    // runUpgrade posts 2001.
                    if (succData != null && received.contains(succData)) {
                        condition = false;
                        flag = true;
                    } else if (received.contains(failData) || received.contains(failData.toUpperCase()) || received.contains(failData.toLowerCase())) {

                        condition = false;
                        flag = false;

                    } else if (received.contains("upeefinish") || received.contains("upcofinish")) {
                        condition = false;
                        flag = true;
                    } else if (received.contains("upeetifail")) {

                        condition = false;
                        flag = false;

                        mHandler.sendEmptyMessage(ERROR_EEPROM_ALL_PACK_FAIL);

                    } else if (received.contains("upcotifail")) {

                        condition = false;
                        flag = false;

                        mHandler.sendEmptyMessage(ERROR_CODE_ALL_PACK_FAIL);
                    }
                } else {

                    // Read returned zero or end of stream: the text is tested once more and, with
                    // no match, the wait ends with false.
                    receivedData = received;

                    if (succData != null && received.contains(succData)) {
                        condition = false;
                        flag = true;
                    } else if (received.contains(failData) || received.contains(failData.toUpperCase()) || received.contains(failData.toLowerCase())) {
                        condition = false;
                        flag = false;
                    } else if (received.contains("upeefinish") || received.contains("upcofinish")) {
                        condition = false;
                        flag = true;
                    } else if (received.contains("upeetifail")) {
                        condition = false;
                        flag = false;

                        mHandler.sendEmptyMessage(ERROR_EEPROM_ALL_PACK_FAIL);
                    } else if (received.contains("upcotifail")) {
                        condition = false;
                        flag = false;

                        mHandler.sendEmptyMessage(ERROR_CODE_ALL_PACK_FAIL);
                    } else {
                        //没有读到数据，结束等待
                        condition = false;
                        flag = false;
                    }
                }

            } catch (IOException e) {
                // A read error, such as a closed socket, ends the wait with false.
                condition = false;
            }
        }
        return flag;
    }

    /**
     * @param resetCommand
     * @Name：SendResetDataHandle
     * @TODO：发送重置数据
     */
    public void SendResetDataHandle(String resetCommand) {
        // Without a socket the reset is not sent and CheckReciveData then returns false at once.
        if (bluetoothSocket == null) {
            return;
        }
        try {
            // If the stream cannot be obtained, status 3 posts 255 and nothing is sent.
            if (outputStream == null) {
                outputStream = bluetoothSocket.getOutputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            outputStream = null;
            statusHandler.sendEmptyMessage(3);
            return;
        }

        // Framed like the packets: command bytes plus the four trailer bytes.
        int length = resetCommand.getBytes().length + 4;
        byte[] msgBuffer = new byte[length];

        byte[] temp = resetCommand.getBytes();

        for (int i = 0; i < length - 4; i++) {
            msgBuffer[i] = temp[i];
        }
        msgBuffer[length - 4] = 0x0B;
        msgBuffer[length - 3] = 0x7C;
        msgBuffer[length - 2] = 0x7D;
        msgBuffer[length - 1] = 0x7E;//增加了终止符

        try {
            // Write errors are only printed; the missing reply then makes CheckReciveData return
            // false.
            outputStream.write(msgBuffer);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /***
     * 检测是否成功
     *
     * @param succData
     * @param failData
     * @return
     */
    @SuppressLint({"NewApi", "DefaultLocale"})
    public boolean CheckReciveData(String succData, String failData) {
        // Variant of CheckSendData for the reset reply: it matches only succData and failData,
        // reads into a 256-byte buffer without logging, and posts status 3 when the stream cannot
        // be obtained.
        boolean flag = false;
        String received = "";
        byte[] buffer = new byte[256];
        int bytes;
        if (bluetoothSocket == null) {
            return false;
        }
        try {
            if (inputStream == null) {
                inputStream = bluetoothSocket.getInputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            inputStream = null;
            statusHandler.sendEmptyMessage(3);
        }
        boolean condition = true;
        while (condition) {
            try {
                // Reads block until the lock sends something, and chunks are joined so a token
                // split over reads still matches.
                if ((bytes = inputStream.read(buffer)) > 0) {
                    byte[] buf_data = new byte[bytes];
                    for (int j = 0; j < bytes; j++) {
                        buf_data[j] = buffer[j];
                    }
                    String temp = new String(buf_data);
                    received += temp;
                    receivedData = received;
                    // The failure token matches as given, in upper case or in lower case, so
                    // "FAILELSE" also matches "failelse".
                    if (succData != null && received.contains(succData)) {
                        condition = false;
                        flag = true;
                    } else if (received.contains(failData) || received.contains(failData.toUpperCase()) || received.contains(failData.toLowerCase())) {
                        condition = false;
                        flag = false;
                    }
                } else {
                    // No more data: the gathered text decides, and with no match the result is
                    // false.
                    receivedData = received;
                    if (succData != null && received.contains(succData)) {
                        condition = false;
                        flag = true;
                    } else if (received.contains(failData) || received.contains(failData.toUpperCase()) || received.contains(failData.toLowerCase())) {
                        condition = false;
                        flag = false;
                    } else {
                        //没有读到数据，结束等待
                        condition = false;
                        flag = false;
                    }
                }
            } catch (IOException e) {
                // A read error ends the wait with false.
                condition = false;
            }
        }
        return flag;
    }

}
