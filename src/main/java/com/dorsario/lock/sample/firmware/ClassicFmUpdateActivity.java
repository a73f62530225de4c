/*
 * Runs a classic-Bluetooth firmware upgrade for one paired lock, chosen by a key id passed in the
 * intent. onCreate resolves the lock's device from the stored key and picks local firmware and
 * code file paths. A button click loads upgrade data on a worker thread, which posts 8001 or 8002
 * to mHandler. On 8001, mHandler sizes the progress bar and starts UpgradeThread, which connects
 * through UpgradeConnectUtils and posts 1 or 255. UpgradeConnectUtils also reports progress (9001,
 * 9002) and outcomes through the same handler. The upgrading flag gates the handler and the
 * back-button behaviour, and upgradeState is shared between the main thread and the worker
 * threads.
 */
package com.dorsario.lock.sample.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsario.lock.library.R;
import com.dorsario.lock.library.TslBluetoothManager;
import com.dorsario.lock.library.db.TerminusKeysDB;
import com.dorsario.lock.library.firmware.ClassicFwUtils;
import com.dorsario.lock.library.firmware.TerminusFirmwareBean;
import com.dorsario.lock.library.firmware.UpgradeConnectUtils;
import com.dorsario.lock.library.response.PairLockResponse;

import java.io.File;
import java.util.List;

public class ClassicFmUpdateActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra holding the key id that onCreate passes to TerminusKeysDB.getKeyBean.
     */
    public static String EXTRA_KEY = "extra.key";

    private Button submitButton;
    private TextView versionText;
    private TextView progressText;
    private TextView logText;

    /**
     * Filled from firmwareBean on message 8001; UpgradeThread removes the last entry of each list
     * in place, because it holds the same list references.
     */
    private List<String> eppFiles = null, codeFiles = null;

    private UpgradeConnectUtils upgradeConnectUtils;

    private TerminusFirmwareBean firmwareBean = null;
    private PairLockResponse pairLockResponse;

    private BluetoothDevice lockDevice; //Bluetooth Device

    /**
     * Set by loadLocalFirmware; codeFilePath stays null unless exactly two local files exist and
     * one has "code" or "CODE" in its name.
     */
    private String codeFilePath, firmwarePath;

    /**
     * maxProgress is the divisor for the percentage: EEPROM count plus code count minus the entry
     * UpgradeThread drops from each list that is present.
     */
    private float maxProgress = 0, curProgress = 0;


    private final int stateIdle = 2;
    private final int stateRunning = 0;
    private final int stateDone = 1;

    /**
     * Moves to stateDone when UpgradeThread stops, to stateIdle on message 2001, and to -1 in
     * onDestroy; only stateRunning keeps UpgradeThread looping.
     */
    private int upgradeState = stateRunning;   //upgrade state

    /**
     * Counts consecutive failed connection attempts in UpgradeThread and is reset on success, on
     * giving up, and in loadUpgradeData.
     */
    private int retryCount = 0;
    private String epCodeStr = "";
    /**
     * True from a successful click until a terminal handler message or onDestroy; while false,
     * mHandler drops every message and back simply finishes.
     */
    private boolean upgrading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        String keyId = getIntent().getStringExtra(EXTRA_KEY);
        TerminusKeysDB terminusKeysDB = TerminusKeysDB.getInstance(this);
        pairLockResponse = terminusKeysDB.getKeyBean(keyId);

        // Builds the device from the stored MAC address, so a key id missing from the database
        // stops the activity here.
        lockDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pairLockResponse.getLockMacAddress());

        progressText = findViewById(R.id.firmware_update_tv_progress);
        versionText = findViewById(R.id.firmware_update_tv_version_name);
        logText = findViewById(R.id.firmware_update_tv_update_log);
        submitButton = findViewById(R.id.firmware_update_btn_submit);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(true);
        // Lock category 0 shows an extra specification text, and message 2001 also uses the
        // category to choose its toast.
        if (pairLockResponse.getLockCategory() == 0)
            findViewById(R.id.firmware_update_tv_specification).setVisibility(View.VISIBLE);
        upgradeConnectUtils = new UpgradeConnectUtils();
        upgradeConnectUtils.setHandler(mHandler);
        loadLocalFirmware();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Sends the back key to onBackPressed during an upgrade so the confirmation dialog appears
        // instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && upgrading) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Leaving mid-upgrade needs confirmation; OK finishes the activity, and onDestroy then
        // tears down the connection.
        if (upgrading) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ClassicFmUpdateActivity.this);
            builder.setCancelable(true).setTitle(getString(R.string.firmware_hint_update_success_title));
            builder.setMessage(getString(R.string.the_upgrade_aborted_after_exiting));
            builder.setPositiveButton(getString(R.string.update_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Nothing starts unless the Bluetooth adapter is on, so upgrading stays false and the
        // handler keeps ignoring messages.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            submitButton.setText(R.string.firmware_btn_getting);
            submitButton.setEnabled(false);
            showHint(getString(R.string.firmware_hint_getting));

            // Upgrade data is read from files off the main thread, and the result comes back only
            // through mHandler as 8001 or 8002.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadUpgradeData();
                }
            }).start();
            // The handler runs on this same main thread, so it cannot process the worker's 8001 or
            // 8002 until this click handler returns with upgrading already true.
            upgrading = true;
        } else {
            showToast(getString(R.string.please_open_bluetooth));
        }
    }


    /**
     * Created on the main thread during construction, so handleMessage runs there and may touch
     * views; worker threads and UpgradeConnectUtils post codes to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before a click or after a terminal code are ignored.
            if (!upgrading)
                return;
            if (TslBluetoothManager.DEBUG_LOG())
                Log.d("FmUpdate", "msg.what:" + msg.what);
            switch (msg.what) {
                case 1: // upgrade connection succeeded
                {
                    submitButton.setEnabled(false);
                    break;
                }
                // Code 251 only resets progress and leaves the upgrade running, unlike 253 and the
                // other failure codes.
                case 251: {
                    resetProgress();
                    break;
                }
                case 253: {
                    resetProgress();
                    submitButton.setEnabled(true);
                    submitButton.setText(R.string.firmware_btn_retry);
                    showToast(R.string.firmware_hint_error_data);
                    upgrading = false;
                    break;
                }
                case 255: { // connection lost
                    // Ends the data session in UpgradeConnectUtils before the button is offered
                    // for a retry.
                    upgradeConnectUtils.getBTDataDataFinish();
                    resetProgress();
                    submitButton.setEnabled(true);
                    submitButton.setText(R.string.firmware_btn_retry);
                    showToast(R.string.firmware_hint_error_connect);
                    upgrading = false;
                    break;
                }
                case UpgradeConnectUtils.SUCC_EEPROM_ALL_PACK_SUCC: { // upgrade finished
                    upgradeConnectUtils.getBTDataDataFinish();
                    resetProgress();
                    submitButton.setEnabled(true);
                    submitButton.setText(R.string.firmware_btn_update_success);
                    upgrading = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(ClassicFmUpdateActivity.this);
                    builder.setMessage(R.string.firmware_lock_update_success_specification);
                    builder.setPositiveButton(getString(R.string.update_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    break;
                }
                case UpgradeConnectUtils.ERROR_ALL_PACK_FAIL: { // connect timeout
                    // Setting stateIdle stops UpgradeThread's loop if it is still running.
                    upgradeState = stateIdle;
                    upgradeConnectUtils.getBTDataDataFinish();
                    resetProgress();
                    submitButton.setEnabled(true);
                    submitButton.setText(R.string.firmware_btn_retry);
                    upgrading = false;
                    int countEeprom = eppFiles == null ? 0 : eppFiles.size();
                    int countCode = codeFiles == null ? 0 : codeFiles.size();
                    // Recomputed from the lists as they stand now, after UpgradeThread's trimming,
                    // for example 5 + 3 - 2 = 6.
                    maxProgress = countEeprom + countCode - 2;
                    if (pairLockResponse.getLockCategory() == 0)
                        showToast(R.string.firmware_device_not_found);
                    else
                        showToast(R.string.firmware_hint_connect_out_time_title);
                    break;
                }
                case UpgradeConnectUtils.ERROR_EEPROM_ALL_PACK_FAIL: {
                    upgradeConnectUtils.getBTDataDataFinish();
                    resetProgress();
                    submitButton.setEnabled(true);
                    submitButton.setText(R.string.firmware_btn_retry);
                    showToast(R.string.firmware_hint_failed_eeprom);
                    upgrading = false;
                    break;
                }
                case UpgradeConnectUtils.ERROR_CODE_ALL_PACK_FAIL: {
                    upgradeConnectUtils.getBTDataDataFinish();
                    resetProgress();
                    submitButton.setEnabled(true);
                    submitButton.setText(R.string.firmware_btn_retry);
                    showToast(R.string.firmware_hint_failed_code);
                    upgrading = false;
                    break;
                }
                case 9001: {
                    // The count arrives as a string in msg.obj; Integer.valueOf throws if it is
                    // not numeric.
                    int num = Integer.valueOf(msg.obj.toString()); // ep num
                    updateProgress(num);
                    break;
                }
                case 9002: {
                    int num = Integer.valueOf(msg.obj.toString()); // code num
                    // Code progress is offset by the EEPROM list size, so with 6 EEPROM entries
                    // and code num 2 the bar shows 8 of maxProgress.
                    int count = eppFiles.size();
                    count = count + num;
                    updateProgress(count);
                    break;
                }
                case 8001: { // upgrade data loaded
                    resetProgress();
                    // loadUpgradeData sends 8001 only with a non-null bean, so this guard covers a
                    // bean cleared before the message is handled.
                    if (firmwareBean == null) {
                        submitButton.setText(R.string.firmware_btn_retry);
                        submitButton.setEnabled(true);
                        showToast(R.string.firmware_hint_error_data);
                        upgrading = false;
                        return;
                    }
                    epCodeStr = firmwareBean.getEpCodeStr();
                    eppFiles = firmwareBean.getEppList();
                    codeFiles = firmwareBean.getCodeList();
                    int countEeprom = eppFiles == null ? 0 : eppFiles.size();
                    int countCode = codeFiles == null ? 0 : codeFiles.size();
                    // Example: 4 EEPROM files and 3 code files give 5, 4 EEPROM files and no code
                    // file give 3; a result of 0 is rejected as invalid data.
                    int maxCount = countEeprom + countCode - (codeFiles == null ? 1 : 2);
                    if (maxCount <= 0) {
                        submitButton.setText(R.string.firmware_btn_retry);
                        submitButton.setEnabled(true);
                        showToast(R.string.firmware_hint_error_data);
                        upgrading = false;
                        return;
                    }
                    maxProgress = maxCount;
                    submitButton.setText(R.string.firmware_btn_updating);
                    showHint(getString(R.string.firmware_hint_validate_data));
                    submitButton.setEnabled(false);
                    upgradeState = stateRunning;
                    // upgradeState was just set to stateRunning, so the new thread's loop runs at
                    // least once.
                    new Thread(new UpgradeThread()).start();
                    break;
                }
                case 8002: { // no upgrade data
                    submitButton.setText(R.string.firmware_btn_retry);
                    submitButton.setEnabled(true);
                    resetProgress();
                    showToast(R.string.firmware_hint_error_no_zip);
                    upgrading = false;
                    break;
                }
                case 8006: {
                    submitButton.setText(R.string.firmware_btn_retry);
                    submitButton.setEnabled(true);
                    resetProgress();
                    showToast(R.string.firmware_device_not_found);
                    upgrading = false;
                    break;
                }
            }
        }
    };

    private void updateProgress(float progress) {
        curProgress = progress;
        // The percentage is truncated when shown, so 7 of 9 gives 77.7 and displays "77".
        float r = (curProgress / maxProgress) * 100;
        if (TslBluetoothManager.DEBUG_LOG())
            Log.w(getClass().getName(), "curProgress: " + curProgress + " / " + "maxProgress :" + maxProgress + "   -- " + r);
        progressText.setText((int) r + "");
    }

    private void loadLocalFirmware() {
        // Only files under the app's files dir in upgrade/fw/classic/ are considered.
        List<String> fileLocations = ClassicFwUtils.getLocalFirmwareFiles(new File(ClassicFmUpdateActivity.this.getFilesDir(), "upgrade/fw/classic/"));
        if (fileLocations != null && fileLocations.size() > 0) {
            // With exactly two files, the first whose name contains "code" or "CODE" becomes the
            // code file and the other the firmware. If neither matches, or the count is not two,
            // only the first path is used as firmware.
            if (fileLocations.size() == 2) {
                File file1 = new File(fileLocations.get(0));
                File file2 = new File(fileLocations.get(1));
                if (file1.exists() && (file1.getName().contains("code") || file1.getName().contains("CODE"))) {
                    codeFilePath = fileLocations.get(0);
                    firmwarePath = fileLocations.get(1);
                } else if (file2.exists() && (file2.getName().contains("code") || file2.getName().contains("CODE"))) {
                    codeFilePath = fileLocations.get(1);
                    firmwarePath = fileLocations.get(0);
                } else {

                    firmwarePath = fileLocations.get(0);
                }
            } else {
                firmwarePath = fileLocations.get(0);
            }
        } else {
            // With no local files both paths stay null, so a later click ends in message 8002.
            showToast(getString(R.string.file_exception));
        }
    }


    /**
     * Runs on its own thread and reports only by posting messages to mHandler. It keeps the
     * handler and the connection it was started with, since onDestroy clears the fields.
     */
    class UpgradeThread implements Runnable {
        private final Handler handler = mHandler;
        private final UpgradeConnectUtils connectUtils = upgradeConnectUtils;

        @Override
        public void run() {

            while (upgradeState == stateRunning) {
                List<String> codeList = codeFiles;
                List<String> eepromList = eppFiles;
                if (eepromList != null && eepromList.size() > 0 && !eepromList.get(eepromList.size() - 1).startsWith(":")) {
                    // The first pass removes the last entry of each shared list, the bare end
                    // checksum that is not a record, which changes eppFiles and codeFiles for the
                    // handler as well.
                    eepromList.remove(eepromList.size() - 1);
                }
                if (codeList != null && codeList.size() > 0 && !codeList.get(codeList.size() - 1).startsWith(":")) {
                    codeList.remove(codeList.size() - 1);
                }

                int result = connectUtils.ConnectCommod(epCodeStr, lockDevice, eepromList, codeList);
                // A result of 1 counts as connected; any other value is a failed attempt.
                if (result == 1) {
                    retryCount = 0;

                    upgradeState = stateDone;
                    Message m = new Message();
                    m.what = 1;
                    handler.sendMessage(m);
                } else {
                    try {
                        // Waits 10 ms between attempts so retries do not run back to back.
                        Thread.sleep(10);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    retryCount++;
                    if (retryCount >= 250) {
                        retryCount = 0;
                        upgradeState = stateDone;
                        continue;
                    } else if (retryCount > 2) {
                        retryCount = 0;
                        upgradeState = stateDone;
                        Message m = new Message();
                        m.what = 255;
                        handler.sendMessage(m);
                    }
                }
            }
        }
    }

    private void loadUpgradeData() {
        // The handler is kept here, since onDestroy clears the field.
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        // Without either local path there is nothing to load, and the UI is reset through message
        // 8002.
        if (TextUtils.isEmpty(firmwarePath) && TextUtils.isEmpty(codeFilePath)) {
            handler.sendEmptyMessage(8002);
            return;
        }

        // Resets the retry state before loading so that a retry after an earlier failure starts
        // clean.
        retryCount = 0;
        upgradeState = stateRunning;
        firmwareBean = ClassicFwUtils
                .getUpgradData(pairLockResponse.getLockMacAddress(), ClassicFmUpdateActivity.this, firmwarePath, codeFilePath);
        // An empty EEPROM code string counts as no data, because message 8001 hands it to
        // UpgradeConnectUtils.
        if (firmwareBean != null && !TextUtils.isEmpty(firmwareBean.getEpCodeStr())) {
            handler.sendEmptyMessage(8001);
        } else
            handler.sendEmptyMessage(8002);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        upgrading = false;
        // Drops any pending load result so that 8001 cannot start a new UpgradeThread after the
        // activity is gone.
        mHandler.removeMessages(8001);
        mHandler.removeMessages(8002);
        mHandler = null;

        // Ends the Bluetooth session before UpgradeConnectUtils is destroyed and released.
        upgradeConnectUtils.getBTDataDataFinish();
        upgradeConnectUtils.destory();
        upgradeConnectUtils = null;
        // A value of -1 matches none of the states, so a running UpgradeThread leaves its loop on
        // its next check.
        upgradeState = -1;
    }

    private void showToast(String content) {
        Toast.makeText(ClassicFmUpdateActivity.this, content, Toast.LENGTH_SHORT).show();
    }
    private void showToast(int id) {
        Toast.makeText(ClassicFmUpdateActivity.this, getString(id), Toast.LENGTH_SHORT).show();
    }
    private void resetProgress() {
        curProgress = 0;
        progressText.setText("");
    }

    private void showHint(String content) {
        logText.setText(content);
    }

}
