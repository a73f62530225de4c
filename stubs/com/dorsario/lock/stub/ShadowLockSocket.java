/*
 * Stand-in, not product code: Robolectric's Bluetooth socket with the stand-in lock behind it.
 * When a socket connects to an address that has a StandInLock, the lock's serial receiver
 * starts on the socket's streams.
 */
package com.dorsario.lock.stub;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ShadowLockSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        StandInLock lock = StandInLock.find(socket.getRemoteDevice().getAddress());
        if (lock != null) {
            lock.serveSerial(getOutputStreamSink(), getInputStreamFeeder());
        }
    }
}
