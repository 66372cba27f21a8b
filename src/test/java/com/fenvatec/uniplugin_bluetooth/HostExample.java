package com.fenvatec.uniplugin_bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The start: does the uni-app host's part on a Robolectric phone, whose Bluetooth shadows play
 * the radio, the devices and the printer. Run it with mvn test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	static final String PRINTER = "00:11:22:33:44:55";
	static final String SCALE = "66:77:88:99:AA:BB";

	/** The host creates the module and hands it the page's instance. */
	static BluetoothUtil module(Activity activity) {
		BluetoothUtil module = new BluetoothUtil();
		module.mWXSDKInstance = new WXSDKInstance(activity);
		return module;
	}

	/** The radio reports an adapter action, or a found device. */
	static void radio(Activity activity, String action, BluetoothDevice device) {
		activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static BluetoothDevice device(String address, String name, boolean bonded) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		return device;
	}

	/** The printer's end of the RFCOMM socket, with room for a whole receipt or image. */
	static PipedInputStream printer() throws IOException {
		PipedInputStream printer = new PipedInputStream(1 << 16);
		shadowOf(ShadowBluetoothDevice.newInstance(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID()))
				.setOutputStream(new PipedOutputStream(printer));
		return printer;
	}

	static String received(PipedInputStream printer) throws IOException {
		byte[] bytes = new byte[printer.available()];
		printer.read(bytes);
		return new String(bytes, Charset.forName("GBK"));
	}

	@Test
	public void run() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new BluetoothUtil_AppHookProxy().onCreate(activity.getApplication());
		BluetoothUtil module = module(activity);
		JSCallback print = data -> System.out.println("callback: " + JSON.toJSONString(data));
		PipedInputStream printer = printer();

		module.startDiscovery();
		radio(activity, BluetoothDevice.ACTION_FOUND, device(PRINTER, "Printer", true));
		radio(activity, BluetoothDevice.ACTION_FOUND, device(SCALE, "Scale", false));
		radio(activity, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		module.getDevices(print);
		module.connectbindDevice(PRINTER, print);
		module.print(JSON.parseObject("{boxId:'BOX-07',hl:8,ll:2,overMax:0,overMin:1,max:6.5,min:3.2,"
				+ "begin:'2026-12-01 08:00',end:'2026-12-01 18:00',orgName:'冷链物流',bizNum:'YW-001',"
				+ "goods:['疫苗 20箱'],data:['08:00 3.2℃','13:00 6.5℃']}"));
		module.disConnected();
		System.out.println("printer received:\n" + received(printer));
	}
}
