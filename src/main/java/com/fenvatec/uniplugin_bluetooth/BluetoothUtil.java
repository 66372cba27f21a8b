/*
 * Exposes Bluetooth scanning, RFCOMM connection and receipt printing to the JavaScript side as a
 * Weex module. startDiscovery and both connect methods call init first, which asks for location
 * permission, fetches the adapter once into a static field and registers mReceiver. The receiver
 * fills the static bindDevices and notbindDevices lists from scan broadcasts and sets
 * isDiscoveryComplete, which getDevices hands back to JavaScript. A successful connect keeps its
 * socket in static mBluetoothSocket, which print and intPrint require to be connected. The
 * single-step print methods also need intPrint to have set printUtil first.
 */
package com.fenvatec.uniplugin_bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BluetoothUtil extends WXModule
{

	/**
	 * These fields are static, so the adapter, socket and device lists are shared by every module
	 * instance rather than held per page.
	 */
	public static BluetoothAdapter bluetoothAdapter;
	public static BluetoothManager bluetoothManager;
	public static BluetoothDevice mBluetoothDevice;
	public static BluetoothSocket mBluetoothSocket;
	/**
	 * Bonded devices reported during scans, one entry per address; startDiscovery clears only
	 * notbindDevices, so this list keeps growing across scans.
	 */
	public static List<Devices> bindDevices = new ArrayList<>();
	public static List<Devices> notbindDevices = new ArrayList<>();

	/**
	 * Set to 0 when a scan starts and to 1 when it finishes. Unlike the lists, it is per instance,
	 * so only the instance whose receiver saw the broadcast changes.
	 */
	public int isDiscoveryComplete = 0 ;

	/**
	 * 打印机实例
	 * 
	 */
	public static PrintUtil printUtil = null ;

    //初始化
	public void init(){
		// Runtime permission checks exist from API 23. The request is asynchronous, so the
		// receiver below is registered before the user answers. The context is cast to Activity,
		// so this needs an Activity-backed instance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mWXSDKInstance.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
				}
				//请求权限
				ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
						1);
			}
		}
		//注册蓝牙广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);//设备找到
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//搜索完成
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    	// The adapter is looked up only once; later calls reuse the static value.
    	if(bluetoothAdapter==null){
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			bluetoothManager = (BluetoothManager) mWXSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    			bluetoothAdapter = bluetoothManager.getAdapter();
    		}else{
    			bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
    		}
    	}
        // Registers on every call. The receiver unregisters itself when a scan finishes, and
        // stopDiacovery unregisters it otherwise.
        mWXSDKInstance.getContext().registerReceiver(mReceiver,filter);
	}

	/**
	 *开启蓝牙
	 * 
	 */
	@JSMethod(uiThread = false)
	public void enableBlueTooth(){
		if(bluetoothAdapter!=null&&!bluetoothAdapter.isEnabled()){
			bluetoothAdapter.enable();
		}
	}

    //开启蓝牙搜索
	@JSMethod(uiThread = false)
	public void startDiscovery() {
		// init is what guarantees bluetoothAdapter is set here; calling this method first without
		// it would dereference null.
		init();
		if(!bluetoothAdapter.isEnabled()){
			bluetoothAdapter.enable();
		}
		//如果正在搜索，提示后返回
		if (bluetoothAdapter.isDiscovering()) {
			Toast.makeText(mWXSDKInstance.getContext(),"蓝牙正在搜索,请稍等...",Toast.LENGTH_SHORT).show();
			// A second call during a running scan leaves the current list untouched.
			return;
		}
		notbindDevices.clear();
		bluetoothAdapter.startDiscovery();
	}

    /**
	 * 连接已绑定的device
	 * 
	 */
	@JSMethod(uiThread = false)
	public void connectbindDevice(String address,JSCallback jscallback){
		init();
		// An active scan is cancelled before connecting, as Android advises, because discovery
		// slows RFCOMM connections.
		bluetoothAdapter.cancelDiscovery();
		// Any earlier socket is closed and dropped, so at most one connection is held at a time.
		if(mBluetoothSocket != null){
			try{
				mBluetoothSocket.close();
			}catch(IOException e){
				System.out.println(e.getMessage().toString());
			}
			mBluetoothSocket = null ;
		}
		JSONObject json = new JSONObject();
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		try {
			//获取socket
			mBluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			// Blocks until connected or until an IOException is thrown; uiThread = false keeps
			// this call off the UI thread.
			mBluetoothSocket.connect();
			json.put("message","success");
			jscallback.invoke(json);
            Toast.makeText(mWXSDKInstance.getContext(),"连成成功",Toast.LENGTH_SHORT).show();
		}catch (IOException exception) {
			Log.d("error","connectbindDevice: "+exception.getMessage());
			// The callback gets {"message":"fail"} whether or not close succeeds. The field keeps
			// the closed socket, which print rejects through isConnected, or null when none was made.
			try{
				if(mBluetoothSocket != null) mBluetoothSocket.close();
				json.put("message","fail");
				jscallback.invoke(json);
				Toast.makeText(mWXSDKInstance.getContext(),"连成失败",Toast.LENGTH_SHORT).show();
			}catch(IOException e){
				json.put("message","fail");
				jscallback.invoke(json);
				Toast.makeText(mWXSDKInstance.getContext(),"连成失败",Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 连接未绑定的设备
	 * 
	 */
	@JSMethod(uiThread = false)
	public void connectnotbindDevice(String address,JSCallback jscallback){
		init();
		bluetoothAdapter.cancelDiscovery();
		if(mBluetoothSocket != null){
			try{
				mBluetoothSocket.close();
			}catch(IOException e){
				System.out.println(e.getMessage().toString());
			}
			mBluetoothSocket = null ;
		}
		//当前结果
		JSONObject json = new JSONObject();
		// Follows the same steps as connectbindDevice; the callback gets {"message":"success"} or
		// {"message":"fail"}.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		try{
			mBluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			mBluetoothSocket.connect();
			json.put("message","success");
            Toast.makeText(mWXSDKInstance.getContext(),"连接成功",Toast.LENGTH_SHORT).show();
			jscallback.invoke(json);
		}catch(IOException e){
			try{
				if(mBluetoothSocket != null) mBluetoothSocket.close();
				json.put("message","fail");
				Log.d("aa","connectnotbindDevice: "+e.getMessage());
				Toast.makeText(mWXSDKInstance.getContext(),"连成失败",Toast.LENGTH_SHORT).show();
				jscallback.invoke(json);
			}catch(IOException ee){
				json.put("message","fail");
				Toast.makeText(mWXSDKInstance.getContext(),"连成失败",Toast.LENGTH_SHORT).show();
				jscallback.invoke(json);
			}
	    }
	}


	/**
	 * 断开连接
	 * 
	 */
	@JSMethod(uiThread = false)
	public void disConnected(){
		if(mBluetoothSocket!=null){
			try {
				// The closed socket stays in the field; print and intPrint then reject it through
				// isConnected.
				mBluetoothSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This also unregisters mReceiver, so getDevices keeps the last lists but no new finds
		// arrive.
		stopDiacovery();
	}
	
	/**
	 * 打印详单
	 * 
	 */
	@JSMethod(uiThread = false)
	public void print(JSONObject data){
		// A socket is needed and it must still report connected; otherwise nothing is sent.
		if(mBluetoothSocket == null || !mBluetoothSocket.isConnected()){
			Toast.makeText(mWXSDKInstance.getContext(),"请选连接蓝牙设备", Toast.LENGTH_SHORT).show();
			return ;
		}
		// The keys hl, ll, overMax, overMin, max, min and orgName must be present because toString
		// is called on each. boxId, begin and end must be strings or absent.
		String boxId = (String) data.get("boxId");
		Object records = data.get("data");
		//报警上限
		String hl = data.get("hl").toString();
		//报警下限
		String ll = data.get("ll").toString();
		//超上限数
		String overMax = data.get("overMax").toString();
		//超下限数
		String overMin = data.get("overMin").toString();
		//开始时间
		String begin = (String) data.get("begin");
		//结束时间
		String end = (String) data.get("end");
		//最高温度
		String max = data.get("max").toString();
		//最低温度
		String min = data.get("min").toString();
		//组织机构名称
		String orgName = data.get("orgName").toString();
		//业务号
		Object bizNum =  data.get("bizNum");
		//产品
		List<String> goods;
		//格式化后的记录数据
		List<String> datas;
		// Records and goods are turned into string lists by writing them out as JSON and reading
		// them back. For example, ["a","b"] prints as two lines. goods is null-checked before it
		// is used.
		datas = JSON.parseArray(JSON.toJSONString(records),String.class);
		goods = JSON.parseArray(JSON.toJSONString(data.get("goods")),String.class);
		//发送打印
		try {
			// The text is encoded as gbk so that the Chinese labels reach the printer as GBK
			// bytes.
			PrintUtil printUtil = new PrintUtil(mBluetoothSocket.getOutputStream(),
					"gbk");

			printUtil.printAlignment(1);
			printUtil.printText(orgName);
			printUtil.printLine(2);

			printUtil.printAlignment(0);
			// The business-number line is printed only when bizNum is present and not an empty
			// string.
			if(!"".equals(bizNum)&&bizNum!=null){
				printUtil.printText("业务号："+bizNum.toString());
				printUtil.printLine(1);
			}
			printUtil.printText("设备号："+ boxId);
			printUtil.printLine(2);

			printUtil.printText("冷链运输过程温度(顺序打印)");
			printUtil.printLine();
			printUtil.printDashLine();
			printUtil.printLine();

			printUtil.printAlignment(0);

			printUtil.printText("报警上限:" + hl + "℃");
			printUtil.printLine();

			printUtil.printText("报警下限:" + ll + "℃");
			printUtil.printLine();

			printUtil.printText("超上限数:" + overMax + "次");
			printUtil.printLine();

			printUtil.printText("超下限数:" + overMin + "次");
			printUtil.printLine();

			printUtil.printText("最高温度:" + max + "℃");
			printUtil.printLine();

			printUtil.printText("最低温度:" + min + "℃");
			printUtil.printLine();

			printUtil.printText("开始时间:" + begin);
			printUtil.printLine();

			printUtil.printText("结束时间:" + end);
			printUtil.printLine();
			printUtil.printDashLine();

			// The product block and its closing dash line appear only when at least one product is
			// given.
			if(goods!=null&&goods.size()>0){
				printUtil.printText("产品信息:");
				printUtil.printLine();
				for(String d:goods){
					printUtil.printText(d);
					printUtil.printLine();
				}
				printUtil.printDashLine();
			}
			printUtil.printText("记录统计");
			printUtil.printLine();
			for(String d:datas){
				printUtil.printText(d);
				printUtil.printLine();
			}

			printUtil.printLine(2);

			// The sign-off time reuses end; no separate value is read for it.
			printUtil.printText("签收时间:" + end);
			printUtil.printLine(2);

			printUtil.printText("送货方:________________");
			printUtil.printLine(2);

			printUtil.printText("收货方:________________");
			printUtil.printLine(3);

			printUtil.printLine(3);// 走三行纸
		} catch (IOException e) {
			// A write failure is only logged; JavaScript gets no result and the receipt may be
			// partly printed.
			e.printStackTrace();
		}
	}


    /**
     * Formats the current device time as yyyy-MM-dd HH:mm:ss. A new SimpleDateFormat is made on
     * each call because that class is not thread-safe.
     */
    public String getDatetime(){
		@SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}

	/**
	 * 停止搜索
	 * 
	 */
	@JSMethod(uiThread = false)
	public void stopDiacovery(){
		// Before any init there is no adapter, and mReceiver is no longer registered once a scan
		// has finished.
		if(bluetoothAdapter!=null) bluetoothAdapter.cancelDiscovery();
		try {
			mWXSDKInstance.getContext().unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			// Nothing to unregister.
		}
	}

	/**
	 * 获取设备信息
	 * 
	 */
	@JSMethod(uiThread = false)
	public void getDevices(JSCallback jscallback){
		JSONObject json = new JSONObject();
		// Polling this after startDiscovery shows scan progress: the flag changes to 1 once the
		// finished broadcast arrives.
		json.put("isDiscoveryComplete", this.isDiscoveryComplete);
		json.put("bindDevice", bindDevices);
		json.put("notbindDevice", notbindDevices);
		jscallback.invoke(json);
	}

	/**
	 * 获取已绑定设备信息
	 * 
	 */
	@JSMethod(uiThread = false)
	public void getBindDevice(JSCallback jscallback){
		JSONObject json = new JSONObject();
		json.put("bindDevice", bindDevices);
		jscallback.invoke(json);
	}

	/**
	 * Linear scan by exact address string; it returns false for an empty list.
	 */
	public Boolean checkNotbindDevice(String address){
		boolean flag = false;
		for(int i=0;i<notbindDevices.size();i++){
			Devices device = notbindDevices.get(i);
			if(device.getAddress().equals(address)){
				flag  = true;
				break;
			}
		}
		return flag;
	}

	public Boolean checkbindDevice(String address){
		boolean flag = false;
		for(int i=0;i<bindDevices.size();i++){
			Devices device = bindDevices.get(i);
			if(device.getAddress().equals(address)){
				flag  = true;
				break;
			}
		}
		return flag;
	}


	/**
	 * Declared as a field so that the same receiver object is registered by init and unregistered
	 * later.
	 */
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {//发现新蓝牙设备
				 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				 // The bond state chooses the target list; each list is deduplicated by address
				 // because ACTION_FOUND can fire more than once for a device.
				 if(device.getBondState()!=BluetoothDevice.BOND_BONDED){//如果未绑定
					 Devices ds = new Devices();
					 ds.setDevname(device.getName());
					 ds.setAddress(device.getAddress());
					 if(!checkNotbindDevice(ds.getAddress())){
						 notbindDevices.add(ds);
					 }
					 System.out.println("未配对设备="+ds.getDevname());
				 }else{
					 Devices ds = new Devices();
					 ds.setDevname(device.getName());
					 ds.setAddress(device.getAddress());
					 if(!checkbindDevice(ds.getAddress())){
						 bindDevices.add(ds);
					 }
					 System.out.println("已配对设备="+ds.getDevname());
				 }
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){//搜索完成
				// The receiver unregisters itself so that the next init can register it again;
				// this is why stopDiacovery tolerates an unregistered receiver.
				bluetoothAdapter.cancelDiscovery();
				mWXSDKInstance.getContext().unregisterReceiver(BluetoothUtil.this.mReceiver);
				Toast.makeText(mWXSDKInstance.getContext(),"搜索完成",Toast.LENGTH_SHORT).show();
				//设置为搜索完成标记
				isDiscoveryComplete = 1 ;
			
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){//开始搜索设备
				Toast.makeText(mWXSDKInstance.getContext(),"开始搜索蓝牙设备",Toast.LENGTH_LONG).show();
				//设置为未完成搜索标记
				isDiscoveryComplete = 0 ;
			}else if(BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)){ //蓝牙启用
				Log.d("","蓝牙打开...");
			}else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {//已连接
				//状态说明：已连接
				Toast.makeText(mWXSDKInstance.getContext(),"蓝牙设备已连接",Toast.LENGTH_LONG).show();
			}else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Toast.makeText(mWXSDKInstance.getContext(),"蓝牙设备已断开",Toast.LENGTH_LONG).show();
			}
		}
	};


	 @JSMethod(uiThread = false)
		public void intPrint() {
			// Wraps the connected socket's output stream once, so the single-step methods below
			// can send to it in turn.
			if(mBluetoothSocket != null && mBluetoothSocket.isConnected()){
				try {
					printUtil = new PrintUtil(mBluetoothSocket.getOutputStream(),"gbk");
				}catch(IOException e){
					Toast.makeText(mWXSDKInstance.getContext(),"初始化打印失败",Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(mWXSDKInstance.getContext(),"请选连接蓝牙设备", Toast.LENGTH_SHORT).show();
			}
		}

		@JSMethod(uiThread = false)
		public void printLine(int lineNum) throws IOException {
			// Each wrapper below passes straight to printUtil and throws NullPointerException if
			// intPrint has not yet set it.
			printUtil.printLine(lineNum);
		}

		@JSMethod(uiThread = false)
		public void printTabSpace(int tabNum) throws IOException {
			printUtil.printTabSpace(tabNum);
		}

		@JSMethod(uiThread = false)
		public byte[] setLocation(int location) throws IOException {
			// Returns the bytes from printUtil to the JavaScript caller rather than printing them
			// here.
			return printUtil.setLocation(location);
		}

		@JSMethod(uiThread = false)
		public void printText(String content) throws IOException {
			printUtil.printText(content);
		}

		@JSMethod(uiThread = false)
		public void printAlignment(int align) throws IOException {
			printUtil.printAlignment(align);
		}

		@JSMethod(uiThread = false)
		public void printLargeText(String content) throws IOException {
			printUtil.printLargeText(content);
		}

		@JSMethod(uiThread = false)
		public void printTwoColumn(String left, String right) throws IOException {
			printUtil.printTwoColumn(left, right);
		}

		@JSMethod(uiThread = false)
		public void printDashLine() throws IOException {
			printUtil.printDashLine();
		}

		@JSMethod(uiThread = false)
		public void printBitmap(Bitmap bitmap) throws IOException {
			printUtil.printBitmap(bitmap);
		}

		@JSMethod(uiThread = false)
		public void printUrlBitmap(String url) throws IOException {
			// Calls the String overload of printBitmap, unlike printBitmap above, which passes a
			// Bitmap.
			printUtil.printBitmap(url);
		}

		@JSMethod(uiThread = false)
		public void printQrcode(String url) throws IOException {
			printUtil.printqrCode(url);
		}

		public void printBill(JSONObject data) {

		}
}
