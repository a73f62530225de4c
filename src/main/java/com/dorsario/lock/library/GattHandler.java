/*
 * Drives one GATT session with a lock as a chain of Android Bluetooth callbacks, tracked by
 * gattState. The states are 0 waiting for a link, 1 connected, 2 service found and notifications
 * being enabled, 3 first packet sent, 4 sending further packets, 5 all sent, 6 reply arriving and
 * 7 reply parsed. Each step advances with compareAndSet, so duplicate or late callbacks do not
 * repeat it. The request's iterator supplies packets that are written one per write callback, and
 * notifications are concatenated until the response can parse them. The outcome goes to callBack,
 * with codes above 200000 for link failures.
 */
package com.dorsario.lock.library;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.dorsario.lock.library.util.Utils;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattHandler extends BluetoothGattCallback {

	private BluetoothGattService service;
	private Request request;
	private Response response;
	CallBack callBack;
	/**
	 * Packets still to send for the current request, taken from request.iterator() by
	 * writeFirstPacket.
	 */
	private Iterator<byte[]> dataPackets;
	private String receivedText;
	/**
	 * Concatenation of notification payloads; the response is parsed from the whole of it, not
	 * from single packets.
	 */
	private byte receivedBytes[];


	private final AtomicInteger gattState = new AtomicInteger(0);

	public GattHandler(Request request, Response response, CallBack callBack) {
		this.request = request;
		this.response = response;
		this.callBack = callBack;
	}

	/**
	 * Last state reported by onConnectionStateChange; the delayed discovery task reads it to check
	 * that the link is still up.
	 */
	private int connectionState;

	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
		connectionState = newState;
		if (TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt","status: "+status+" ,newState: "+connectionState);
		if(newState == BluetoothProfile.STATE_CONNECTED) {
			// Only the first connected event starts discovery, 500 ms later; if the link has
			// dropped by then, the state returns to 0 and 200002 is reported.
			if (gattState.compareAndSet(0,1)){//->1
				TslBluetoothManager.executor.schedule(new Runnable() {
					@Override
					public void run() {
						if (connectionState == BluetoothProfile.STATE_CONNECTED) {
							boolean ret = gatt.discoverServices();
							if (TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt", "Attempting to start service discovery:" + ret);
						} else {
							if (gattState.compareAndSet(1, 0)) {//1->0
								if (TslBluetoothManager.DEBUG_LOG())
									Log.e("BluetoothGatt", "Attempting to start service discovery: STATE_DISCONNECTED retry connect: " + gatt.connect());
								callBack.onFail(200002);
							}
						}
					}
				}, 500, TimeUnit.MILLISECONDS);
			}
		} else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
			// A link lost before the reply was parsed sends the state back to 0, and the disconnect
			// is reported as 200001 if gattState is still 0 two seconds later.
			if (gattState.get() != 7) {
				gattState.set(0);
			}
			TslBluetoothManager.executor.schedule(new Runnable() {
				@Override
				public void run() {
					int stat = gattState.get();
					if (stat == 0) {
						callBack.onFail(200001);
					}
				}
			}, 2000, TimeUnit.MILLISECONDS);
		} else {
			if(TslBluetoothManager.DEBUG_LOG()) Log.e("BluetoothGatt", "BluetoothGatt onConnectionStateChange not 0 nor 2");
		}
	}

	@Override
	public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
		if(TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt","onServicesDiscovered");
		// If the lock lacks this service, nothing further happens here and the state stays at 1.
		service = gatt.getService(UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"));
		if(service != null) {
			if(gattState.compareAndSet(1, 2)){//->2
				enableNotification(gatt);
			}
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		String uuid = descriptor.getUuid().toString();
		if(TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt","onDescriptorWrite: " + uuid + " status: "+status);
		// Only the notification descriptor matters: a successful write moves the state from 2 to 3
		// and sends the first packet. A failed write only logs, which leaves the timer from
		// enableNotification to report 200003.
		if ("00002902-0000-1000-8000-00805f9b34fb".equals(uuid)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if(gattState.compareAndSet(2,3)){//->3
					writeFirstPacket(gatt);
				}
			} else {
				if (TslBluetoothManager.DEBUG_LOG()) Log.e("BluetoothGatt","BluetoothGatt onDescriptorWrite enableNotification false");
			}
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
		String uuid = characteristic.getUuid().toString();
		if (TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt", "onCharacteristicWrite: " + uuid + " status: " + status);
		// Completion of the first packet's write moves the state from 3 to 4. Each completion then
		// sends the next packet, and after the last one the state moves from 4 to 5.
		gattState.compareAndSet(3,4);//->4
		// startTime feeds only the debug timing logs.
		startTime = System.currentTimeMillis();
		if (dataPackets.hasNext()) {
			BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"));
			/**分包*/
			writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			byte bytes[] = dataPackets.next();
			writeCharacteristic.setValue(bytes);
			boolean ret = gatt.writeCharacteristic(writeCharacteristic);
			if (TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt", "writeCharacteristic fenbao data: " + new String(bytes) + " ret: " + ret);
		} else { // all have writen
			if (gattState.compareAndSet(4,5)){//->5
				if(TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt","onCharacteristicWrite: write data completed");
			} else {
				if(TslBluetoothManager.DEBUG_LOG()) Log.e("BluetoothGatt","onCharacteristicWrite: all have writed, should not receive again");
			}
		}
	}

	long startTime = 0;
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		synchronized(this) {
			// The first notification after every packet is written clears any earlier reply.
			if (gattState.compareAndSet(5,6)){//->6
				receivedText = null;
				receivedBytes = null;
			}
		}

		byte[] packet = characteristic.getValue();
		if (receivedBytes == null) {
			receivedBytes = packet;
		} else {
			receivedBytes = Utils.byteMerger(receivedBytes, packet);
		}
		String receivedString = new String(receivedBytes);
		if (TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt", "onCharacteristicChanged readed value: " + receivedString);
		String packetText = new String(characteristic.getValue());
		if (TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt", "onCharacteristicChanged read data packet value: " + packetText);
		if (TslBluetoothManager.DEBUG_LOG() && packetText.contains("SUCCSUCC")) {
			Log.i("BluetoothGatt", "onCharacteristicChanged Reciver Times: " + (System.currentTimeMillis() - startTime));
			startTime = System.currentTimeMillis();
		}
		if (TslBluetoothManager.DEBUG_LOG() && packetText.contains("PSU")) {
			Log.i("BluetoothGatt", "onCharacteristicChanged Handle Times: " + (System.currentTimeMillis() - startTime));
		}
		boolean canparse;
		// A payload that is exactly "00" never triggers parsing on its own, even when the
		// accumulated bytes would parse.
		if(response.canParse(receivedString)){
			// 单独收到的"00"数据包不解析
			if("00".equals(packetText)){
				canparse = false;
			} else {
				canparse = true;
			}
		} else {
			canparse = false;
		}
		if(canparse){
			receivedText = receivedString;
			// Parsing happens once per request, moving the state from 6 to 7. Error 3008 resends
			// the whole request from state 3, and other errors go to callBack.onFail.
			if(gattState.compareAndSet(6,7)){//->7
				if(TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt","onCharacteristicChanged uuid: " + characteristic.getUuid().toString() + "  read value: " + receivedText);
				response.parse(receivedText);
				if(response.isSuccess()) {
					callBack.onSuccess(response);
				} else if(response.getErrCode() == 3008){
					gattState.set(3);
					writeFirstPacket(gatt);
				} else {
					callBack.onFail(response.getErrCode());
				}
			} else {
				if(TslBluetoothManager.DEBUG_LOG()) Log.e("BluetoothGatt","BluetoothGatt onCharacteristicChanged data format error");
			}
		}
	}
	/**
	 * Subscribes to the notify characteristic and writes its descriptor. A background loop then
	 * waits about 5 s, 5000 polls of at least 1 ms, for the write to succeed. If the state is
	 * still 2 after that, it resets to 0 and reports 200003. Nothing happens if the characteristic
	 * is missing.
	 */
	void enableNotification(BluetoothGatt gatt) {
		synchronized(this) {
			receivedText = null;
			receivedBytes = null;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"));
		if (characteristic != null) {
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			boolean ret = gatt.writeDescriptor(descriptor);
			if (TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt", "writeDescriptor ret: " + ret);
			TslBluetoothManager.executor.submit(new Runnable() {
				@Override
				public void run() {
					int i = 0;
					while (gattState.get() == 2) {
						i++;
						LockOperation.waitIdle(1);
						if(i > 5000){
							if (gattState.compareAndSet(2, 0)) {//超时了，断开连接 ->0
								callBack.onFail(200003);
								return;
							}
						}
					}
				}
			});
		}

	}
	/**
	 * Starts a fresh packet iterator from the request and writes its first packet, and
	 * onCharacteristicWrite sends the rest; a null first packet writes nothing.
	 */
	private void writeFirstPacket(BluetoothGatt gatt) {
		BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"));
		/**分包*/
		writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		this.dataPackets = request.iterator();
		byte bytes[] = dataPackets.next();
		if(bytes != null){
			writeCharacteristic.setValue(bytes);
			boolean ret = gatt.writeCharacteristic(writeCharacteristic);
			if (TslBluetoothManager.DEBUG_LOG()) Log.i("BluetoothGatt", "writeCharacteristic data: " + new String(bytes) + " ret: " + ret);
		}
	}

	/**
	 * Reuses the session that is already connected and subscribed for a new request by jumping to
	 * state 3 and sending its first packet.
	 */
	public void restartWith(BluetoothGatt gatt, Request request, Response response, CallBack callBack) {
		this.request = request;
		this.response = response;
		this.callBack = callBack;
		gattState.set(3);
		writeFirstPacket(gatt);
	}
}
