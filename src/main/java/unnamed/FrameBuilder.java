/*
 * Builds 20-byte control frames from the inherited stick, trim and button state, and patches roll
 * bytes into existing frames. build() scales each axis through scaleToByte using the shared
 * WEIGHTS table, packs the buttons into two bitfield bytes and seals bytes 2..17 with xorChecksum.
 * setXRoll and setYRoll rewrite one byte and recompute the matching checksum so the frame stays
 * consistent.
 */
package unnamed;

public class FrameBuilder extends EncoderBase {
	/**
	 * Shared by every instance and refilled by each constructor; scaleToByte reads it with an
	 * index clamped to 0..3.
	 */
	public static final float[] WEIGHTS = new float[4];
	public FrameBuilder() {
		super();
		channelCount = Math.max(3, 1);
		WEIGHTS[0] = 0.3f;
		WEIGHTS[1] = 0.6f;
		WEIGHTS[2] = 1f;
		WEIGHTS[3] = 0.25f;
	}
	
	/**
	 * Mode 0 is a frame whose checksum is byte 6, covering bytes 1..5. Mode 1 is the 20-byte
	 * build layout with its checksum at byte 18. Changing a state byte recomputes that
	 * checksum.
	 */
	public void setXRoll(byte[] frame, byte state, int mode) {
		if( frame==null ) return;
		switch(mode) {
		case 0: frame[1] = state; frame[6] = xorChecksum(frame, frame.length, 1, 5); break;
		// Mode 1 needs a frame of at least 19 bytes; any mode other than 0 or 1 leaves the frame
		// untouched.
		case 1: frame[2] = state; frame[18] = xorChecksum(frame, frame.length, 2, 17); break;
		}
	}
	
	public void setYRoll(byte[] frame, byte state, int mode) {
		if( frame==null ) return;
		switch(mode) {
		case 0: frame[2] = state; frame[6] = xorChecksum(frame, frame.length, 1, 5); break;
		case 1: frame[3] = state; frame[18] = xorChecksum(frame, frame.length, 2, 17); break;
		}
	}
	
	public byte xorChecksum(byte[] arr, int len, int s, int e) {
		byte bcc = 0x00;
		// An invalid span returns 0 instead of throwing. Both ends are inclusive, so bytes 0x10
		// and 0x01 give 0x11.
		if( arr==null || len<=0 || s<0 || s>=len || e<s || e>=len ) return bcc;
		for(int i=s; i<=e; i++) bcc ^= arr[i];
		return bcc;
	}

	/**
	 * 构造绘制帧
	 * @return 固定返回20字节长度的数组（包括了帧头帧尾等所有字节）
	 */
	public byte[] build() {
		byte b;
		byte[] arr = new byte[20];
		// 开头
		arr[0] = (byte)0x66;
		// 帧长度
		arr[1] = (byte)arr.length;
		// The throttle passes weight index 2 (1.0) and lets hlBtn choose the centred formula. The
		// other axes use speed as the index and always use the centred formula.
		arr[2] = scaleToByte(aileron, aileronTrim, speed, true);
		arr[3] = scaleToByte(elevator, elevatorTrim, speed, true);
		arr[4] = scaleToByte(throttle, throttleTrim, 2, hlBtn);
		arr[5] = scaleToByte(rudder, rudderTrim, speed, true);
		// 按键1~5
		b = 0;
		b |= upBtn?1<<0:0;
		b |= downBtn?1<<0:0;
		b |= stopBtn?1<<1:0;
		b |= rollBtn?1<<2:0;
		b |= backBtn?1<<3:0;
		arr[6] = b;
		// 按键6~9
		b = 0;
		b |= headlessBtn?1<<0:0;
		b |= hlBtn?1<<1:0;
		b |= handFlow?1<<2:0;
		b |= gyroCheckBtn?1<<7:0;
		arr[7] = b;
		// 保留
		arr[8] = 0;
		arr[9] = 0;
		arr[10] = 0;
		arr[11] = 0;
		arr[12] = 0;
		arr[13] = 0;
		arr[14] = 0;
		arr[15] = 0;
		arr[16] = 0;
		arr[17] = 0;
		// 异或校验和
		arr[18] = xorChecksum(arr, arr.length, 2, 17);
		// 结尾
		arr[19] = (byte)0x99;
		return arr;
	}

	/**
	 * 相对坐标转换
	 * @param x 0.0~+1.0
	 * @param y 0.0~+1.0
	 */
	public byte scaleToByte(float x, float y, int weightIndex, boolean isWeight) {
		// This parameter indexes WEIGHTS, clamped to 0..3.
		if( weightIndex<0 ) weightIndex = 0;
		else if( weightIndex>WEIGHTS.length-1 ) weightIndex = WEIGHTS.length-1;
		double zeroPos = 127.5f;
		double v;
		// In the centred form, x 0.5 with trim 0.5 gives 127.5. With weight 0.3, x 1.0 gives 38.25
		// + 127.5 = 165.75, which rounds to 166.
		if( isWeight ) v = (x-0.5f)*((255f)*WEIGHTS[weightIndex]) + 127.5f + (y-0.5f)*63;
		else v = x*((255f)*WEIGHTS[weightIndex]) + (y-0.5f)*63;

		if( v<0 ) v = 0;
		else if( v>255 ) v = 255;
		else if( Math.abs(v-zeroPos)<1 ) v = zeroPos;

		return (byte)Math.round(v);
	}
}
