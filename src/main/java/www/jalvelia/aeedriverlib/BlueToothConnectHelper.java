/*
 * Opens RFCOMM Bluetooth sockets to a device on a fixed service UUID and reports whether a socket
 * or device is connected. connect first requires AEEService.active. It then tries one socket up to
 * three times and rechecks the flag after each failure, so a stop ends the retries with the socket
 * closed.
 */
package www.jalvelia.aeedriverlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.UUID;

public class BlueToothConnectHelper {
	private static final String Tag = "AEEService-BTConnHelper";

	public static boolean isConnected(BluetoothDevice device) {
		if (device == null) {
			return false;
		}
		try {
			// Calls BluetoothDevice's non-public isConnected through reflection; any failure, such
			// as the method being absent or blocked, yields false.
			Method m = BluetoothDevice.class.getDeclaredMethod("isConnected");
			// noinspection ConstantConditions
			m.setAccessible(true);
			// noinspection ConstantConditions
			return (boolean) m.invoke(device);
		} catch (Exception ignored) {
		}
		return false;
	}


	public static boolean isConnected(BluetoothSocket btSocket) {
		try {
			// True only when the socket exists, reports connected, and its remote device also
			// reports connected; exceptions count as not connected.
			return ((btSocket != null) && btSocket.isConnected() && (isConnected(btSocket.getRemoteDevice())));
		} catch (Exception ignored) {
			return false;
		}
	}

	private static final String FIXED_UUID = "00001101-0000-1000-8000-00805F9B34FB";

	public static void closeBleSocket(BluetoothSocket bluetoothSocket) {
		if (bluetoothSocket == null)
			return;
		try {
			bluetoothSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws ConnectException when AEEService is inactive or all three attempts fail; the message
	 * carries the device name and address.
	 */
	public static BluetoothSocket connect(BluetoothDevice device) throws IOException {
		//查看服务是否正在运行
		CheckIsAeeActive();
		BluetoothSocket bluetoothSocket = TryToConnectByFixUUID(device, FIXED_UUID);
		if (bluetoothSocket == null) {
			throw new ConnectException(String.format("Unable to connect to remote device:%s(%s)", device.getName(), device.getAddress()));
		}
		return bluetoothSocket;
	}

	private static void CheckIsAeeActive() throws ConnectException {
		if (!AEEService.active)
			throw new ConnectException(Tag + "not active");
	}

	private static BluetoothSocket TryToConnectByFixUUID(BluetoothDevice device, String uuid) throws IOException {
		// An IOException from creating the socket propagates to the caller before any attempt is
		// made.
		BluetoothSocket bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));

		// The same socket is reused for every attempt, with a 10 ms pause after each failure,
		// including the last.
		for (int i = 0; i < 3; i++) {
			try {
				Log.i(Tag, String.format("Connect by %s(isConnected:%s,retry:%d)...", uuid, bluetoothSocket.isConnected(), i));
				bluetoothSocket.connect();
				return bluetoothSocket;
			} catch (Exception ex) {
				Log.e(Tag, "Could not connect to uuid:" + uuid, ex);
			}
			try {
				CheckIsAeeActive();
			} catch (ConnectException ex) {
				TryToCloseSocket(bluetoothSocket);
				throw ex;
			}
			try {
				Thread.sleep(10);
			} catch (Exception ignored) {
			}
		}
		// After the last failed attempt the socket is closed, so the caller gets null, never a
		// half-open socket. A stop between attempts closes it too.
		TryToCloseSocket(bluetoothSocket);
		return null;
	}

	private static void TryToCloseSocket(BluetoothSocket bluetoothSocket) {
		if (bluetoothSocket == null)
			return;
		try {
			bluetoothSocket.close();
		} catch (IOException ex) {
			Log.e(Tag, "Could not close the client socket", ex);
		}
	}


}
