/*
 * Singleton controller that drives the UAVSDK native layer and turns its callbacks into listener
 * events. attachContext must run first: it initialises the SDK, registers this object as the SDK's
 * data listener and starts the heartbeat thread; connect or onResume then start the stream. SDK
 * callbacks update shared connection state (lastFrameTime, idle, mcuConnected) and post listener
 * calls to one Handler. The heartbeat thread reads that state to drop the connection after 2 s
 * without frames and to request the version once a second until a version reply arrives. The
 * parsed VersionInfo answers the roll-camera, flow and custom preview-size queries.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.example.sdk.UAVSDK;

import java.util.Locale;

public class UavController extends ControllerBase implements UAVSDK.DataListener {
	public static class TrackData {
		public float x1 = 0;
		public float y1 = 0;
		public float x2 = 0;
		public float y2 = 0;
		
		/**
		 * Clears first, so a null array or one shorter than 4 leaves all four coordinates at 0.
		 */
		public void setFrom(float[] data) {
			clear();
			if( data==null || data.length<4) return;
			x1 = data[0];
			y1 = data[1];
			x2 = data[2];
			y2 = data[3];
		}
		
		public void clear() {
			x1 = 0;
			y1 = 0;
			x2 = 0;
			y2 = 0;
		}
		
		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "{%5.1f,%5.1f,%5.1f,%5.1f}", x1,y1,x2,y2);
		}
	}
	public static interface Listener {
		void onStateChanged(UavController controller, boolean connected);
		void onMessage(UavController controller, byte[] data);
		void onTrack(UavController controller, int trackId, TrackData data);
		void onJpeg(UavController controller, byte[] data);
	}
	public static interface UpdateListener {
		void onUpdateProgress(UavController controller, int status, float progress);
	}

	public static class VersionInfo {
		public String rawVersion = null;
		public String versionText = null;
		public String start = null;
		public String resolution = null;
		public String version = null;
		public String data = null;
		public String beta = null;
		public boolean flag = false;
		public final DiyInfo diy = new DiyInfo();
		public int ver = 0;
		public boolean bFlow = false;
		public boolean bNoFlow = false;

		public boolean isFlow() { return bFlow; }
		public boolean isNoFlowFlag() { return bNoFlow; }
		public boolean isSs60x() {
			// ver packs V a.b.c into bytes, so 0x00010100 is V1.1.0. A start segment containing
			// SS60X also qualifies, whatever the version.
			return meetsVersion(0x00010100) || 
					(!TextUtils.isEmpty(start) && start.contains("SS60X"));
		}
		public boolean hasDiyInfo() { return diy.hasRaw(); }
		
		public VersionInfo() {
			clearRaw();
			reset();
		}
		
		public void clearRaw() {
			rawVersion = null;
		}
		
		public boolean meetsVersion(int waitVer) {
			return ver >= waitVer;
		}
		
		public boolean parse(String rawVersion) {
			// reset() leaves rawVersion alone, so it is overwritten right after. An empty input
			// still clears every parsed field and returns false.
			reset();
			this.rawVersion = rawVersion;
			if (TextUtils.isEmpty(this.rawVersion))
				return false;
			String[] arr = this.rawVersion.split(",");
			if( arr==null ) return false;
			// Each comma item starting with I= is hex DIY info. Every other item is version text,
			// and a later one overwrites fields set by an earlier one.
			for(String str : arr) {
				if( str.startsWith("I=") ) {
					diy.parseValue(str.substring(2));
				}
				else {
					versionText = str;
					String[] parts = str.split("_");
					if( parts.length>0 ) start = parts[0];
					// SS60X texts have no resolution segment, so version, data and beta sit one
					// position earlier: start_version_data_beta instead of
					// start_resolution_version_data_beta.
					if( !TextUtils.isEmpty(start) && start.contains("SS60X") ) {
						resolution = null;
						if( parts.length>1 ) { version = parts[1]; }
						if( parts.length>2 ) { data = parts[2]; }
						if( parts.length>3 )   beta = parts[3];

					} else {
						if( parts.length>1 ) { resolution = parts[1]; }
						if( parts.length>2 ) { version = parts[2]; }
						if( parts.length>3 ) { data = parts[3]; }
						if( parts.length>4 )   beta = parts[4];
					}
					for (String textStr : parts) {
						// Any underscore part that starts with V and has at least three dot pieces
						// sets ver; V1.2.3 gives 0x010203. Each piece is masked to 8 bits. A
						// non-numeric piece throws inside the try and leaves ver unchanged.
						if ( textStr.startsWith("V")) {
							String[] verArr = textStr.split("\\.");
							if (verArr.length >= 3 && verArr[0].length()>1) {
								try {
									int a = Integer.parseInt(verArr[0].substring(1));
									int b = Integer.parseInt(verArr[1]);
									int c = Integer.parseInt(verArr[2]);
									ver = (0xFF&a)<<16 | (0xFF&b)<<8 | (0xFF&c);
								}
								catch(Exception ex) { }
							}
						}
					}
				}
			}
			// The flow flags come only from the start segment: a FLOW or (FLOW) prefix sets bFlow,
			// and a (NOFLOW) prefix sets bNoFlow.
			bFlow = !TextUtils.isEmpty(start) && (start.startsWith("FLOW") || start.startsWith("(FLOW)"));
			bNoFlow = !TextUtils.isEmpty(start) && start.startsWith("(NOFLOW)");

			LogUtil.info("lxUavSdk", "VerInFo: start:%s  resolution:%s  ver:%s(0x%08x)  data:%s  beta:%s  bFlow:%d  bNoFlow:%d  imgFun:0x%05x  (is/no)Flow:%d,%d"
				, start
				, resolution
				, version
				, ver
				, data
				, beta
				, isFlow()?1:0
				, isNoFlowFlag()?1:0
				, diy.getEncodedValue()
				, bFlow?1:0
				, bNoFlow?1:0
				);
			return true;
		}
		
		// 根据给定的尺寸返回预览尺寸
		public Point computePreviewSize(int w, int h, int camIdx) {
			// Returns null without DIY info. Camera index 1 reads nibble4 and index 2 reads
			// nibble3; any other index keeps code -1.
			if( !hasDiyInfo() ) return null;
			int resCode = -1;
			if( camIdx==1 ) {
				resCode = diy.nibble4;
			} else if( camIdx == 2 ) {
				resCode = diy.nibble3;
			}
			
			// Only width greater than height picks landscape order, so a square size gets portrait
			// order. For example, 1920x1080 with code 2 yields 1280x720.
			boolean bHorizontal = w > h;
			switch (resCode) {
			case 1: return bHorizontal ? new Point(640, 480): new Point(480, 640); //640x480
			case 2: return bHorizontal ? new Point(1280, 720): new Point(720, 1280); //720P
			case 3: return bHorizontal ? new Point(1920, 1080): new Point(1080, 1920); //1080P
			case 4: return bHorizontal ? new Point(2732, 1536): new Point(1536, 2732); //2K
			case 5: return bHorizontal ? new Point(4096, 2160): new Point(2160, 4096); //4K
			case 6: return bHorizontal ? new Point(6144, 3456): new Point(3456, 6144); //6K
			case 7: return bHorizontal ? new Point(7680, 4320): new Point(4320, 7680); //8K
			}
			
			// Code -1, 0 or 8..15 keeps the requested size.
			return new Point(w, h);
		}
		
		/**
		 * Does not touch rawVersion. clearRaw clears that separately, so a timeout drops the raw
		 * text while the parsed fields remain.
		 */
		public final void reset() {
			versionText = null;
			start = null;
			resolution = null;
			version = null;
			data = null;
			beta = null;
			ver = 0;
			bFlow = false;
			bNoFlow = false;
			diy.reset();
		}
		
		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "VerInFo: start:%s  resolution:%s  ver:%s(0x%08x)  data:%s  beta:%s  bFlow:%d  bNoFlow:%d  imgFun:0x%05x"
				, start, resolution, version, ver, data, beta, isFlow()?1:0, isNoFlowFlag()?1:0
				, diy.getEncodedValue());
		}
	}

	public static class DiyInfo {
		public String rawValue = null;
		public int nibble0 = 0;
		public int nibble1 = 0;
		public int nibble2 = 0;
		public int nibble3 = 0;
		public int nibble4 = 0;
		public int nibble5 = 0;
		public int nibble6 = 0;
		public int bit7 = 0;

		public DiyInfo() { reset(); }

		public boolean hasRaw() { return !TextUtils.isEmpty(rawValue); }

		/**
		 * Packs nibble0..nibble6 into 4-bit fields at bits 0, 4, ..., 24 and bit7 at bit 28, the
		 * inverse of parseValue for values up to 0x1FFFFFFF.
		 */
		public long getEncodedValue() {
			long res = ((0x0F&(long)nibble0)) | ((0x0F&(long)nibble1)<<4) | ((0x0F&(long)nibble2)<<8) | ((0x0F&(long)nibble3)<<12) |
					((0x0F&(long)nibble4)<<16) | ((0x0F&(long)nibble5)<<20) | ((0x0F&(long)nibble6)<<24) | ((0x01&(long)bit7)<<28);
			String debugTxt = String.format(Locale.ENGLISH, "getValue:[0x%08x](%x%x%x%x%x%x%x%x)",
					res, bit7, nibble6, nibble5, nibble4, nibble3, nibble2, nibble1, nibble0);
			return res;
		}
		
		public void parseValue(String value) {
			if( TextUtils.isEmpty(value) ) {
				reset();
				return;
			}
			// rawValue is kept even when parsing fails, so hasRaw() is then true while every field
			// reads 0.
			rawValue = value;
			long num = 0;
			try { num = Long.parseLong(value, 16); }
			catch(Exception ex) { 
				LogUtil.error("DiyInFo", "Error: Long.parseLong(\"%s\", 10)", num);
			}
			// For example, "21000" gives nibble3 1 and nibble4 2, so in landscape
			// computePreviewSize returns 1280x720 for camera 1 and 640x480 for camera 2.
			nibble0 = (int )((0x0F & num));
			nibble1 = (int )((0x0F & (num>>4)));
			nibble2 = (int )((0x0F & (num>>8)));
			nibble3 = (int )((0x0F & (num>>12)));
			nibble4 = (int )((0x0F & (num>>16)));
			nibble5 = (int )((0x0F & (num>>20)));
			nibble6 = (int )((0x0F & (num>>24)));
			bit7 = (int )((0x01 & (num>>28)));
			String debugTxt = String.format(Locale.ENGLISH, "setValue:%s[0x%08x](%x%x%x%x%x%x%x%x)",
					rawValue, num, bit7, nibble6, nibble5, nibble4, nibble3, nibble2, nibble1, nibble0);
		}
		
		public void reset() {
			rawValue = null;
			nibble0 = 0; nibble1 = 0; nibble2 = 0; nibble3 = 0; nibble4 = 0; nibble5 = 0; nibble6 = 0;
			bit7 = 0;
		}
	}

	static public final UavController getInstance() { return instance; }

	@Override public void onCreate(Bundle savedInstanceState) { }
	@Override public void release() { }

	public Listener listener = null;
	public UpdateListener updateListener = null;
	public UAVSDK sdk = UAVSDK.getInstance();
	public final VersionInfo verInfo = new VersionInfo();
	/**
	 * For the singleton this is built during class initialisation, so every posted listener call
	 * runs on the looper of the thread that first loaded this class.
	 */
	public final Handler handler = new Handler();
	public boolean enabled = true;
	public HeartbeatThread heartbeat = null;
	public boolean cameraInfoReady = false;
	public boolean streaming = false;
	public boolean mcuConnected = false;
	public boolean idle = true;//空闲状态（未连接）
	/**
	 * Time of the latest JPEG frame. 0 means no frame since start, timeout or remote disconnect,
	 * and the heartbeat skips its timing checks until it is non-zero.
	 */
	public long lastFrameTime = 0;

	static private final UavController instance = new UavController();
	public UavController() {
		super();
	}

	@Override
	public void onPause() {
		String debugTxt = "xxh onPause: " + streaming;
		// The streaming flag keeps nativeStart and nativeStop paired, so repeated pause or resume
		// calls reach the SDK only once.
		if( streaming) {
			streaming = false;
			sdk.nativeStop();
		}
	}

	@Override
	public void onResume() {
		String debugTxt = "xxh onResume: " + streaming;
		if( !streaming) {
			streaming = true;
			sdk.nativeStart();
		}
	}

	@Override
	public boolean setHandFlow(boolean palm) {
		if(palm)
			sdk.nativeStartPalmTrack();
		else
			sdk.nativeStopPalmTrack();
		return true;
	}

	@Override
	public boolean startPersonTrack(float x, float y) {
		sdk.nativeStartPersonTrack(x, y);
		return true;
	}

	@Override
	public void stopPersonTrack() {
		sdk.nativeStopPersonTrack();
	}

	public final void startHeartbeat() {
		// Stopping first tells any old thread to end and clears the reference, so the null check
		// below always passes.
		stopHeartbeat();
		if( heartbeat==null ) {
			heartbeat = new HeartbeatThread();
			heartbeat.start();
		}
	}
	
	public final void stopHeartbeat() {
		if( heartbeat!=null ) {
			heartbeat.running = false;
			// The interrupt makes the 5 ms sleep throw, which breaks the loop at once instead of
			// waiting for the next running check.
			heartbeat.interrupt();
			heartbeat = null;
		}
	}
	
	public class HeartbeatThread extends Thread {
		public boolean running = true;
		public boolean waiting = true;
		public int count = -1;
		public long lastRequestVersion = 0;
		public long lastSetWifiName = 0;
		public HeartbeatThread() { }
		
		public void run() {
			while(running) {
				try { Thread.sleep(5); }
				catch (Exception ex) { break; }
				long ms = System.currentTimeMillis();
				if( lastFrameTime!=0 ) {
					// 最近2s内没有收到图像，则连接为失效状态
					if(ms-lastFrameTime > 2000) {
						// This timeout drops the connection state without notifying the listener;
						// only a remote 0x6A message posts onStateChanged(false).
						lastFrameTime = 0;
						verInfo.clearRaw();
						mcuConnected = false;
						idle = true;
					}
					else if( idle ) {
						if(ms-lastRequestVersion > 1000) {// 每1s发送1次
							lastRequestVersion = ms;
							requestVersion();
						}
					}
				}
			}
		}
	}
	
	public void requestVersion() {
		sdk.nativeGetVersion();
	}
	
	public void setListeners(Listener listener, UpdateListener updateListener) {
		this.listener = listener;
		this.updateListener = updateListener;
	}
	
	public void parseVersion(String verStr) {
		verInfo.parse(verStr);
	}
	
	@Override
	public int getStatus() {
		// Constant: this controller reports status 1 whatever the connection state.
		return 1;
	}
	
	@Override
	public int attachContext(Context context) {
		// Must run before connect: it initialises the native layer, routes its callbacks here and
		// starts the heartbeat. It always returns 0.
		sdk.nativeInit();
		sdk.setDataListener(this);
		startHeartbeat();
		return 0;
	}

	@Override
	public int connect() {
		String debugTxt = "xxh Connect: " + streaming;
		if( !streaming) {
			streaming = true;
			sdk.nativeStart();
		}
		return 0;
	}
	
	@Override
	public int sendData(byte[] arr) {
		// Sends the whole array, passing its length explicitly to the native call.
		sdk.nativeSendCtlMsg(arr, arr.length);
		return 0;
	}
	
	@Override
	public String getInfo(int index) {
		return "";
	}

	@Override
	public int setParam(int index) {
		return -1;
	}

	@Override
	public int setFlag(boolean isFlow) {
		return -1;
	}

	@Override
	public void setQParams(int minQP, int maxQP, int value, int qp4) {
		sdk.nativeSetQPara(minQP, maxQP, value, qp4);
	}

	@Override
	public int queryValue(String key) {
		return -1;
	}
	
	@Override
	public int selectMainCamera() {
		sdk.nativeSetCameraIndex(0);
		return 0;
	}

	@Override
	public int switchCamera(boolean isFlow) {
		// The flow camera is index 1 and the main camera index 0, matching selectMainCamera.
		sdk.nativeSetCameraIndex(isFlow? 1:0);
		String debugTxt = "SwitchCamera: " + (isFlow ? "光流镜头" : "主镜头");
		return 0;
	}

	@Override
	public int getPlayState() {
		return 0;
	}
	
	@Override
	public void onStart() {
	}

	@Override
	public void handleCtlMsg(final byte[] ctlMsg, long param) {
		// 连接成功
		if( ctlMsg[0] == 0x01 && ctlMsg[1] == 0x65 ) {
			// A version reply marks the link connected. The bytes from index 2 on are decoded with
			// the platform charset and parsed into verInfo, and clearing idle stops the
			// heartbeat's version polling.
			idle = false;
			mcuConnected = true;
			String verStr = new String(ctlMsg, 2, ctlMsg.length-2);
			parseVersion(verStr);
			
			String debugTxt = "MCU Version : " + verStr;
			debugTxt = "bRollCamera: " + isRollCamera() + "  isFlowDev:" + isFlowDev();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if( listener!=null ) listener.onStateChanged(UavController.this, true);
				}
			});
		}
		// Set WiFi SSID info
		else if( ctlMsg[0] == 0x01 && ctlMsg[1] == 0x67 ) {
			String ssidInfo = new String(ctlMsg, 2, ctlMsg.length-2);
			String debugTxt = " Set SSID info : " + ssidInfo;
		}
		// 返回相机信息
		else if( ctlMsg[0] == 0x01 && ctlMsg[1] == 0x69 ) {
			// Set here and cleared by the next delivered JPEG frame; isCameraInfoReady reports it.
			cameraInfoReady = true;
		}
		// 远端异常断开连接
		else if( ctlMsg[0] == 0x01 && ctlMsg[1] == 0x6A ) {
			// This is the same reset as the heartbeat timeout, except that the listener is told,
			// and the early return skips onMessage.
			lastFrameTime = 0;
			verInfo.clearRaw();
			mcuConnected = false;
			idle = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if( listener!=null ) listener.onStateChanged(UavController.this, false);
				}
			});
			return;
		}
		// Every kind of message except 0x6A, including the version reply, is also forwarded
		// unchanged to onMessage.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if( listener!=null ) listener.onMessage(UavController.this, ctlMsg);
			}
		});
	}

	@Override
	public void handleJpeg(byte[] jpeg, long param, byte priv, int type) {
		// This timestamp drives both the 2 s heartbeat timeout and the 1.5 s check in
		// isReady().
		lastDataTime = lastFrameTime = System.currentTimeMillis();
		// 重置计数器
		frameCount = 0;
		
		// Frames are dropped until a version reply sets mcuConnected, and each delivered frame
		// clears cameraInfoReady again.
		if( mcuConnected ) {
			cameraInfoReady = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if( listener!=null ) listener.onJpeg(UavController.this, jpeg);
				}
			});
		}
	}

	@Override
	public void handleTrack(final int trackId, float[] trackArr) {
		// trackData is one shared object, not a copy, so the posted onTrack sees whatever the
		// latest handleTrack stored by the time it runs.
		trackData.setFrom(trackArr);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if( listener!=null ) listener.onTrack(UavController.this, trackId, trackData);
			}
		});
	}

	@Override
	public void handleUpdateMsg(final int state, final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// SDK states map as follows: 101 to 0, 102 to -1, 103 to 1, 104 to 2, 105 to -2,
				// 106 to -3, 200 to 3, and anything above 200 to -4. State 100 and all other
				// states below 200 are dropped. progress is percent/100, so 45 gives 0.45.
				int status = -1;
				float progress = percent/100.0f;
				switch(state) {
				case 100: return;
				case 101: status = 0; break;
				case 102: status = -1; break;
				case 103: status = 1; break;
				case 104: status = 2; break;
				case 105: status = -2; break;
				case 106: status = -3; break;
				case 200: status = 3; break;
				default:
					if( state>200 ) status = -4;
					else return;
				}
				
				if( updateListener!=null )
					updateListener.onUpdateProgress(UavController.this, status, progress);
			}
		});
	}

	@Override
	public int setWifiSsid(String wifiSsid) {
		if( TextUtils.isEmpty(wifiSsid) ) return -1;
		// The message is 0x01 0x67 followed by the formatted text, which must fit in the 126 bytes
		// after the header in the 128-byte buffer. The return value is the number of bytes sent,
		// header included.
		String infoStr = String.format(Locale.ENGLISH, "<i=2^bf_ssid=%s>", wifiSsid);
		String debugTxt = "SetWiFiSsid: " + infoStr;
		byte[] bytes = infoStr.getBytes();
		byte[] msg = new byte[128];
		msg[0] = 0x01;
		msg[1] = 0x67;
		// 拷贝
		for(int i=0; i<bytes.length; i++) {
			msg[i+2] = bytes[i];
		}
		sdk.nativeSendCustomMsg(msg, bytes.length+2);
		return bytes.length+2;
	}


	@Override
	public boolean isReady() {
		// With lastFrameTime at 0 the difference is huge, so no frame yet means not ready. The 1.5
		// s window is shorter than the heartbeat's 2 s timeout.
		return mcuConnected && System.currentTimeMillis()-lastFrameTime<1500;
	}

	@Override
	public boolean isBusy() {
		return false;
	}
	
	/**
	 * 是否滚轴相机
	 */
	@Override
	public boolean isRollCamera() {
		return verInfo.isSs60x();
	}
	
	/**
	 * 是否有横版信息
	 * @return 仅当此返回true时，后面的方法才有效
	 */
	@Override
	public boolean hasCustomSize() {
		return verInfo.hasDiyInfo();
	}
	
	/**
	 * 是否光流
	 */
	@Override
	public boolean isFlowDev(){
		return verInfo.isFlow();
	}
	/**
	 * 预览的宽和高
	 */
	@Override
	public Point getCustomSize(int defW, int defH, int camIdx) {
		return verInfo.computePreviewSize(defW, defH, camIdx);
	}

	@Override
	public boolean isCameraInfoReady() {
		return cameraInfoReady;
	}

	/**
	 * A single TrackData reused by every track callback; see handleTrack.
	 */
	public final TrackData trackData = new TrackData();
}
