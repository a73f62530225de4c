/*
 * Runs one Bluetooth command against a lock, chosen by its MAC address, and leaves the transport
 * to subclasses through doConnect, doRetry and onDisconnect. connect checks prerequisites and
 * fills in missing credentials from the key database. It then registers the operation in a static
 * per-address map, starts a watchdog on TslBluetoothManager.executor and hands innerCallBack to
 * the subclass. innerCallBack turns each result into database updates, key-log reports and calls
 * to the caller's CallBack, and retries link-level failures. After a result the link stays open so
 * reconnect can send another request, until the idle timeout closes it or cancel stops everything.
 */
package com.dorsario.lock.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.dorsario.lock.library.command.KeyCommand;
import com.dorsario.lock.library.command.LockCommand;
import com.dorsario.lock.library.command.ModifyPasswordCommand;
import com.dorsario.lock.library.command.PairLockCommand;
import com.dorsario.lock.library.command.ResetCommand;
import com.dorsario.lock.library.command.UnlockCommand;
import com.dorsario.lock.library.db.TerminusKeysDB;
import com.dorsario.lock.library.domain.DBKeyLogBean;
import com.dorsario.lock.library.domain.KeyLogBean;
import com.dorsario.lock.library.report.DbKeyLogReporter;
import com.dorsario.lock.library.report.ReportManager;
import com.dorsario.lock.library.response.DeleteAllPairedUserResponse;
import com.dorsario.lock.library.response.FactoryResetResponse;
import com.dorsario.lock.library.response.ModifyPasswordResponse;
import com.dorsario.lock.library.response.OpenLockResponse;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.scan.BluetoothScanManager;
import com.dorsario.lock.library.util.GsonFactory;
import com.dorsario.lock.library.util.Utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LockOperation {
	protected final Context mContext;
	protected Request request;
	protected Response response;
	protected final BluetoothAdapter bluetoothAdapter;
	private CallBack callBack;
	protected BluetoothDevice device;
	private String lockAddress;
	
	/**
	 * connected becomes true once a result, a success or a non-retryable failure, has come back
	 * and the link is held for another request; connecting is true while a request is in flight.
	 */
	private volatile boolean connected;
	private volatile boolean connecting;
	/**
	 * Set only by cancel and never cleared, so a cancelled instance stays finished.
	 */
	private volatile boolean cancelled;
	/**
	 * Refreshed on connect, on reconnect and on every delivered result; the watchdog measures both
	 * of its timeouts from this value.
	 */
	private volatile long lastActivityTime;
	/**
	 * Idle time a connected link is held open for another request: 10000 ms for request id "07",
	 * otherwise 3000 ms.
	 */
	private int timeoutMs = 3000;

	/**
	 * Holds one live operation per lock address; findByAddress reads it, and innerCallBack.onFail
	 * treats a missing entry as a disconnect or cancel.
	 */
	private static final Map<String, LockOperation> connections = new ConcurrentHashMap<String, LockOperation>();
	/**
	 * Time of the last successful open for up to 20 lock addresses, with the least recently used
	 * address evicted first.
	 */
	private static final LruCache<String, Long> recentOpenTimes = new LruCache<String, Long>(20);

	LockOperation(Context context, Request request, Response response, CallBack callBack) {
		this.mContext = context;
		this.request = request;
		this.response = response;
		this.lockAddress = request.getLockMacAddress();
		this.callBack = callBack;

		// reconnect repeats the same timeout choice when the request changes.
		if("07".equals(this.request.getRequestId())){
			timeoutMs = 10000; //超时时间10s
		} else {
			timeoutMs = 3000;
		}
		
		// BluetoothManager exists from API 18; older devices fall back to the default adapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		} else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}

	/**
	 * 连接锁、交换数据、获取响应, 除非失败否则总是成功。<br/>
	 * 总是在回调onSuccess()中传回response'<br/>;
	 * 总是在回调onFail()中传回responseCode<br/>;
	 */
	void connect() {
		Log.i("BluetoothGatt","operator lock: "+lockAddress);
		// checkPrerequisites has already reported the failure to callBack; on success it also sets
		// device, which the next line relies on.
		if (!checkPrerequisites()) {
			return;
		}
		// Reports 3006 when the address is classed as a BLE device but the phone lacks the BLE
		// feature.
		if (Utils.isBLEDevice(mContext,device.getAddress()) && !mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			callBack.onFail(3006);
			return;
		}
		// Registered before the watchdog starts, so cancel and findByAddress see the operation at
		// once.
		connections.put(lockAddress, this);
		lastActivityTime = System.currentTimeMillis();
		// The watchdog polls about every 10 ms until cancel or a timeout. While connected it
		// closes the link after timeoutMs of inactivity. While a request is in flight it gives the
		// connect or reconnect plus all retries 15000 ms in total, then fails with 110001.
		TslBluetoothManager.executor.submit(new Runnable() {
			@Override
			public void run() {
				while (!cancelled) {
					long inactivity = System.currentTimeMillis() - lastActivityTime;
					if (connected) {
						// A held link idle for longer than timeoutMs is closed without calling
						// callBack, since a result was already delivered. For example, with 3000
						// ms the link closes 3 s after the last result. This applies only while
						// the response's error code is not negative.
						if (inactivity > timeoutMs && (response.getErrCode() >= 0)) {
							if (TslBluetoothManager.DEBUG_LOG())
								Log.i("BluetoothGatt", "keep connect timeout " + timeoutMs + "s ");
							connected = false;
							connecting = false;
							connections.remove(lockAddress);

							onDisconnect();
							break;
						}
					} else {
						if (inactivity > 15000) { // 15秒超时
							if (TslBluetoothManager.DEBUG_LOG())
								Log.i("BluetoothGatt", "connect or retry timeout 15s ");
							connected = false;
							connecting = false;
							connections.remove(lockAddress);

							onDisconnect();
							// A cancelled operation gets no failure callback, and pairing failures
							// are not written to the key log.
							if (!cancelled){
								callBack.onFail(110001);
								if(!(request instanceof PairLockCommand)) {
									saveKeyLog(110001);
								}
							}
							break;
						}
					}
					waitIdle(10);
				}
				if (cancelled) {
					if (TslBluetoothManager.DEBUG_LOG())
						Log.i("BluetoothGatt", "lock action isCancled ");
				}
			}
		});

		BluetoothScanManager.getInstance(mContext).stopSacn();
		doConnect(innerCallBack);
		connecting = true;
	}

	/**
	 * Returns false after reporting one error code: 8001 when Bluetooth is off, 7001 for an
	 * invalid MAC string, or 7003 when no stored key exists for the target. On success device is
	 * resolved and the response carries the lock address.
	 */
	protected boolean checkPrerequisites() {
		boolean fail = false;
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			callBack.onFail(8001);
			fail = true;
		} else if (!BluetoothAdapter.checkBluetoothAddress(lockAddress)) {
			callBack.onFail(7001);
			fail = true;
		} else {
			device = bluetoothAdapter.getRemoteDevice(lockAddress);
			response.setLockMacAddress(lockAddress);
			if (request instanceof PairLockCommand) {
				UUID uuid = UUID.randomUUID();
				// Builds a 24-character upper-case hex id from a random UUID. The 32 hex digits
				// without dashes are cut to the first 24, then the first character is forced to
				// '1', so "A3F0…" becomes "13F0…". Request and response share the id.
				String pairuuid = uuid.toString().replaceAll("-", "").substring(0, 24).toUpperCase();
				if(TslBluetoothManager.DEBUG_LOG()) Log.d("BluetoothGatt","Pair uuid:"+pairuuid);
				pairuuid = "1"+pairuuid.substring(1);
				// 配对从1开始
				request.setUUID(pairuuid);
				((PairLockResponse)response).setUUID(pairuuid);
			} else if(TextUtils.isEmpty(request.getUUID())) {
				// Without a UUID, the stored pairing record for the target address supplies the
				// UUID, the secret when the request has none, and the MAC address index for the
				// four command types that carry one.
				PairLockResponse bean = TerminusKeysDB.getInstance(mContext).getKeyBean(request.getTargetAddress());
				if (bean == null) {
					callBack.onFail(7003);
					fail = true;
				} else {
					request.setUUID(bean.getUUID());
					if(TextUtils.isEmpty(request.getSecret())) {
						request.setSecret(bean.getSecret());
					}
					if(request instanceof LockCommand) {
						((LockCommand)request).setMacAddressIndex(bean.getMacAddressIndex());
					} else if(request instanceof UnlockCommand) {
						((UnlockCommand)request).setMacAddressIndex(bean.getMacAddressIndex());
					} else if(request instanceof ResetCommand) {
						((ResetCommand)request).setMacAddressIndex(bean.getMacAddressIndex());
					} else if(request instanceof KeyCommand){
						((KeyCommand)request).setMacAddressIndex(bean.getMacAddressIndex());
					}
				}
			}
		}
		return !fail;
	}

	protected abstract void doConnect(CallBack callBack);

	protected abstract void doRetry(CallBack callBack);

	protected abstract void onDisconnect();


	/**
	 * Reuses a held link for a new request without reconnecting: it swaps request, response and
	 * callBack, resets the timeout and sends through doRetry. Until its result comes back the link
	 * counts as not connected, so a further request is refused with 100002.
	 */
	void reconnect(Request request, Response response, CallBack callBack) {
		if(connected) {
			lastActivityTime = System.currentTimeMillis();
			this.request = request;
			this.response = response;
			this.callBack = callBack;
			response.setLockMacAddress(lockAddress);
			if("07".equals(this.request.getRequestId())){
				timeoutMs = 10000; //超时时间10s
			} else {
				timeoutMs = 3000;
			}
			if (!checkPrerequisites()) {
				return;
			}
			connected = false;
			doRetry(innerCallBack);
			connecting = true;
		} else {
			if(TslBluetoothManager.DEBUG_LOG()) Log.w("BluetoothGatt","当前锁正在获取状态， 请稍后");
			callBack.onFail(100002);
		}
	}
	/**
	 * Synchronized with the result callbacks, so once cancel returns the caller's CallBack gets no
	 * success or lock-reported failure. It acts only while the operation is still registered, so a
	 * second call does nothing.
	 */
	public synchronized void cancel() {
		if (connections.get(lockAddress) != null) {
			if(TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt", "exec cancel");
			connected = false;
			connecting = false;
			cancelled = true;
			connections.remove(lockAddress);
			onDisconnect();
		}

	}
	/**
	 * Returns null when no operation is registered for addr.
	 */
	static LockOperation findByAddress(String addr) {
		return connections.get(addr);
	}

	String getAddress() {
		return lockAddress;
	}
	public Request getRequest(){
		return request;
	}
	public Response getResponse(){
		return response;
	}

	public boolean isConnecting(){
		return connecting;
	}

	/**
	 * Receives results from the subclass transport; every delivered result refreshes
	 * lastActivityTime, which restarts the watchdog's keep-alive countdown.
	 */
	private final CallBack innerCallBack = new CallBack() {
		@Override
		public void onSuccess(Response response) {
			if (TslBluetoothManager.DEBUG_LOG()) {
				Log.i("BluetoothGatt", "operator lock succ");
			}
			connecting = false;
			connected = true;
			lastActivityTime = System.currentTimeMillis();

			BluetoothScanManager.getInstance(mContext).updateDeviceTimestamp(request.getLockMacAddress());

			// Key-log result code: 2002 for a success, or 2003 when the request id is "05".
			int logResult = 2002;
			// Persists effects by response type. A pairing is saved under a default name built
			// from the device name, or from its address when the name is empty. An open updates
			// the key and records the time. Delete-all-users and factory reset remove the stored
			// key. A password change stores the request's new password.
			if(response instanceof PairLockResponse) {
				final String pairName = Utils.getPairDefaultName(TextUtils.isEmpty(device.getName())?device.getAddress():device.getName());
				((PairLockResponse)response).setName(pairName);
				TerminusKeysDB.getInstance(mContext).insertKeyBean(pairName, (PairLockResponse) response);
			} else if (response instanceof OpenLockResponse) {
				TerminusKeysDB.getInstance(mContext).updateKeyBean((OpenLockResponse) response);
				recentOpenTimes.put(lockAddress, System.currentTimeMillis());
			} else if (response instanceof DeleteAllPairedUserResponse || response instanceof FactoryResetResponse) {
				TerminusKeysDB.getInstance(mContext).deleteKeyBean(lockAddress);
			} else if(response instanceof ModifyPasswordResponse) {
				TerminusKeysDB.getInstance(mContext).updateKeyPasswordByLockAddress(response.getLockMacAddress(), ((ModifyPasswordCommand)request).getPassword());
			}
			if ("05".equals(request.getRequestId())) {
				logResult = 2003;
			}
			synchronized (LockOperation.this) {
				if (!cancelled) {
					callBack.onSuccess(response);
				}
			}
			// The key log is written even when the operation was cancelled.
			saveKeyLog(logResult);
		}

		@Override
		public void onFail(int errorCode) {
			if (TslBluetoothManager.DEBUG_LOG()) {
				Log.i("BluetoothGatt", "operator lock fail errcode: " + errorCode);
			}
			connecting = false;
			// cancel or a watchdog timeout has already removed the entry, so this failure is
			// dropped.
			if (connections.get(lockAddress) == null) {
				// 这种情况下，说明调用了断开连接
				return;
			}
			// Codes above 200000 are link failures, such as the 200001, 200002 and 200003 that
			// GattHandler reports. The link is torn down and reconnected after about 1.5 s unless
			// cancelled meanwhile. Retries go on until a result arrives or the 15000 ms watchdog
			// limit is reached.
			if (errorCode > 200000) {
				connected = false;
				onDisconnect();
				waitIdle(1500);
				if (!cancelled && connections.get(lockAddress) != null) {
					doConnect(innerCallBack);
					connecting = true;
					if (TslBluetoothManager.DEBUG_LOG()) {
						Log.i("BluetoothGatt", "operator lock doConnect retry: ");
					}
				}
			} else {
				// Any other code is a reply from the lock, so the link is treated as connected and
				// reconnect can reuse it until the idle timeout.
				connected = true;
				lastActivityTime = System.currentTimeMillis();
				synchronized (LockOperation.this) {
					if (!cancelled) {
						callBack.onFail(errorCode);
					}
				}
				if(!(request instanceof PairLockCommand)) {
					saveKeyLog(errorCode);
				}
			}
		}
	};

	/**
	 * Sleeps in 1 ms steps, so waitIdle(1500) lasts at least 1.5 s and usually longer; an
	 * interrupt is printed and the loop continues.
	 */
	public static void waitIdle(int ms) {
		while (ms-- > 0) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a log entry from this operation's current state and the result code, serialises it
	 * with the default Gson, and reports it as a DBKeyLogBean, registering a DbKeyLogReporter for
	 * that type on each call.
	 */
	private void saveKeyLog(int iResponseResult) {
		KeyLogBean keyLog = new KeyLogBean(mContext, this);
		keyLog.setResult(iResponseResult);
		ReportManager reportManager = ReportManager.getInstance(mContext);
		reportManager.addReporter(DBKeyLogBean.class, new DbKeyLogReporter(mContext));
		reportManager.report(new DBKeyLogBean(keyLog.createTime, keyLog.result, GsonFactory.getDefault().toJson(keyLog)));
	}
}
