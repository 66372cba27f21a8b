package com.fenvatec.uniplugin_bluetooth;

import static com.fenvatec.uniplugin_bluetooth.HostExample.PRINTER;
import static com.fenvatec.uniplugin_bluetooth.HostExample.SCALE;
import static com.fenvatec.uniplugin_bluetooth.HostExample.device;
import static com.fenvatec.uniplugin_bluetooth.HostExample.printer;
import static com.fenvatec.uniplugin_bluetooth.HostExample.radio;
import static com.fenvatec.uniplugin_bluetooth.HostExample.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {

	private static final String RECEIPT = "{boxId:'BOX-07',hl:8,ll:2,overMax:0,overMin:1,max:6.5,min:3.2,begin:'08:00',"
			+ "end:'18:00',orgName:'冷链物流',bizNum:'YW-001',goods:['疫苗'],data:['08:00 3.2℃','13:00 6.5℃']}";

	private Activity activity;
	private BluetoothUtil module;
	private Object result;

	@Before
	public void setUp() {
		// The module's statics outlive a test; Robolectric gives each test a new phone.
		BluetoothUtil.bluetoothAdapter = null;
		BluetoothUtil.mBluetoothSocket = null;
		BluetoothUtil.bindDevices.clear();
		BluetoothUtil.notbindDevices.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		module = HostExample.module(activity);
	}

	private boolean listening() {
		return shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND));
	}

	private BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	private PipedInputStream connected() throws IOException {
		PipedInputStream printer = printer();
		module.connectbindDevice(PRINTER, data -> result = data);
		return printer;
	}

	@Test
	public void discoverySortsFoundDevicesOnceAndFinishes() {
		shadowOf(adapter()).setEnabled(false);
		module.startDiscovery();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(adapter().isEnabled() && adapter().isDiscovering());
		radio(activity, BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
		assertEquals("开始搜索蓝牙设备", ShadowToast.getTextOfLatestToast());
		assertEquals(0, module.isDiscoveryComplete);
		radio(activity, BluetoothDevice.ACTION_FOUND, device(PRINTER, "Printer", true));
		radio(activity, BluetoothDevice.ACTION_FOUND, device(PRINTER, "Printer", true));
		radio(activity, BluetoothDevice.ACTION_FOUND, device(SCALE, "Scale", false));
		radio(activity, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals("搜索完成", ShadowToast.getTextOfLatestToast());
		assertEquals(1, module.isDiscoveryComplete);
		assertFalse(listening());
		assertEquals(PRINTER, BluetoothUtil.bindDevices.get(0).getAddress());
		assertEquals(1, BluetoothUtil.bindDevices.size());
		assertEquals("Scale", BluetoothUtil.notbindDevices.get(0).getDevname());

		// A new scan forgets the unbound devices and keeps the bound ones.
		module.startDiscovery();
		assertEquals(1, BluetoothUtil.bindDevices.size());
		assertTrue(BluetoothUtil.notbindDevices.isEmpty());
	}

	@Test
	public void startDiscoveryWhileScanningOnlyToasts() {
		module.startDiscovery();
		radio(activity, BluetoothDevice.ACTION_FOUND, device(SCALE, "Scale", false));
		module.startDiscovery();
		assertEquals("蓝牙正在搜索,请稍等...", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BluetoothUtil.notbindDevices.size());
	}

	@Test
	public void stopDiacoveryCancelsAndStopsListening() {
		// Pressed before any search.
		module.stopDiacovery();
		module.startDiscovery();
		module.stopDiacovery();
		assertFalse(adapter().isDiscovering() || listening());
		// Pressed again once the scan is over, with nothing left to unregister.
		module.stopDiacovery();
	}

	@Test
	public void getDevicesReportsBothLists() {
		module.startDiscovery();
		radio(activity, BluetoothDevice.ACTION_FOUND, device(PRINTER, "Printer", true));
		radio(activity, BluetoothDevice.ACTION_FOUND, device(SCALE, "Scale", false));
		module.getDevices(data -> result = data);
		assertEquals(JSON.parseObject("{isDiscoveryComplete:0,bindDevice:[{devname:'Printer',address:'" + PRINTER
				+ "'}],notbindDevice:[{devname:'Scale',address:'" + SCALE + "'}]}"), JSON.parseObject(JSON.toJSONString(result)));
		module.getBindDevice(data -> result = data);
		assertEquals(JSON.parseObject("{bindDevice:[{devname:'Printer',address:'" + PRINTER + "'}]}"),
				JSON.parseObject(JSON.toJSONString(result)));
	}

	@Test
	public void enableBlueToothSwitchesTheAdapterOn() {
		module.enableBlueTooth();
		module.startDiscovery();
		shadowOf(adapter()).setEnabled(false);
		module.enableBlueTooth();
		assertTrue(adapter().isEnabled());
	}

	@Test
	public void connectOpensTheSocketOrReportsFailure() throws IOException {
		module.startDiscovery();
		connected();
		assertEquals(JSON.parseObject("{message:'success'}"), result);
		assertEquals("连成成功", ShadowToast.getTextOfLatestToast());
		assertTrue(BluetoothUtil.mBluetoothSocket.isConnected() && !adapter().isDiscovering());

		BluetoothUtil.mBluetoothSocket.close();
		BluetoothUtil.mBluetoothSocket = null;
		module.connectnotbindDevice(SCALE, data -> result = data);
		assertEquals(JSON.parseObject("{message:'fail'}"), result);
		assertEquals("连成失败", ShadowToast.getTextOfLatestToast());
	}

	/** Bluetooth is off: the phone can't make the socket at all. */
	@Implements(BluetoothDevice.class)
	public static class NoSocket extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			throw new IOException();
		}
	}

	@Test
	@Config(shadows = NoSocket.class)
	public void connectReportsFailureWhenNoSocketIsMade() {
		module.connectbindDevice(PRINTER, data -> result = data);
		assertEquals(JSON.parseObject("{message:'fail'}"), result);
		result = null;
		module.connectnotbindDevice(SCALE, data -> result = data);
		assertEquals(JSON.parseObject("{message:'fail'}"), result);
	}

	@Test
	public void disConnectedClosesTheSocketAndStopsListening() throws IOException {
		// Pressed before anything else.
		module.disConnected();
		connected();
		module.disConnected();
		assertFalse(BluetoothUtil.mBluetoothSocket.isConnected() || listening());

		// A scan that ran to completion has already unregistered the receiver.
		module.startDiscovery();
		radio(activity, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		module.disConnected();
	}

	@Test
	public void linkChangesToast() {
		module.startDiscovery();
		radio(activity, BluetoothDevice.ACTION_ACL_CONNECTED, device(PRINTER, "Printer", true));
		assertEquals("蓝牙设备已连接", ShadowToast.getTextOfLatestToast());
		radio(activity, BluetoothDevice.ACTION_ACL_DISCONNECTED, device(PRINTER, "Printer", true));
		assertEquals("蓝牙设备已断开", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void printSendsTheReceiptInGbk() throws IOException {
		PipedInputStream printer = connected();
		module.print(JSON.parseObject(RECEIPT));
		String dashes = "--------------------------------";
		assertEquals("\u001B@\u001Ba\u0001冷链物流\n\n\u001Ba\u0000业务号：YW-001\n设备号：BOX-07\n\n冷链运输过程温度(顺序打印)\n"
				+ dashes + "\n\u001Ba\u0000报警上限:8℃\n报警下限:2℃\n超上限数:0次\n超下限数:1次\n最高温度:6.5℃\n最低温度:3.2℃\n"
				+ "开始时间:08:00\n结束时间:18:00\n" + dashes + "产品信息:\n疫苗\n" + dashes + "记录统计\n08:00 3.2℃\n13:00 6.5℃\n\n\n"
				+ "签收时间:18:00\n\n送货方:________________\n\n收货方:________________\n\n\n\n\n\n", received(printer));

		JSONObject bare = JSON.parseObject(RECEIPT);
		bare.put("bizNum", "");
		bare.put("goods", new String[0]);
		module.print(bare);
		String text = received(printer);
		assertFalse(text.contains("业务号") || text.contains("产品信息"));
		assertTrue(text.contains("设备号：BOX-07") && text.contains("记录统计"));
	}

	@Test
	public void printingWithoutConnectionOnlyToasts() throws IOException {
		PipedInputStream printer = printer();
		module.print(JSON.parseObject(RECEIPT));
		assertEquals("请选连接蓝牙设备", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		module.intPrint();
		assertEquals("请选连接蓝牙设备", ShadowToast.getTextOfLatestToast());
		assertEquals(0, printer.available());
	}

	@Test
	public void textCommandsReachThePrinter() throws IOException {
		PipedInputStream printer = connected();
		module.intPrint();
		module.printText("A");
		module.printLargeText("大");
		module.printAlignment(2);
		module.printTwoColumn("合计", "12元");
		module.printTabSpace(2);
		assertEquals(JSON.toJSONString(new byte[]{0x1B, 0x24, 0x2C, 0x01}), JSON.toJSONString(module.setLocation(300)));
		module.printLine(1);
		module.printDashLine();
		assertEquals("\u001B@A\u001D!\u0011大\u001D!\u0000\u001Ba\u0002合计                        12元\t\t\u001B$,\u0001\n"
				+ "--------------------------------", received(printer));
	}

	@Test
	public void urlBitmapPrintsAsRaster() throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(9, 1, Color.BLACK);
		File png = File.createTempFile("image", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PipedInputStream printer = connected();
		module.intPrint();
		printer.skip(2);
		module.printUrlBitmap(png.toURI().toString());
		byte[] raster = new byte[printer.available()];
		printer.read(raster);
		assertEquals(JSON.toJSONString(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0, 0, 0x40}),
				JSON.toJSONString(raster));
	}

	@Test
	public void qrcodeStoresTheText() throws IOException {
		PipedInputStream printer = connected();
		module.intPrint();
		module.printQrcode("https://x.cn/1");
		assertTrue(received(printer).contains("\u001D(k\u0011\u00001P0https://x.cn/1\u001D(k\u0003\u00001Q0"));
	}
}
