/*
 * Plain holder of the values an encoder reads. It has no methods, and all fields are public and
 * written directly; every stick and trim starts centred at 0.5 and every button starts off.
 */
package unnamed;

/**
 * Remote-control state an encoder turns into a frame. The control loop writes it before each
 * build(): stick values and their trims as fractions 0..1 (0.5 is the centre), the button flags,
 * and the speed level that picks the stick weight.
 */
public class EncoderBase {
	public int channelCount = 0;

	// Sticks: throttle and rudder on one stick, aileron and elevator on the other.
	public float throttle = 0.5f;
	public float rudder = 0.5f;
	public float aileron = 0.5f;
	public float elevator = 0.5f;
	public float throttleTrim = 0.5f;
	public float rudderTrim = 0.5f;
	public float aileronTrim = 0.5f;
	public float elevatorTrim = 0.5f;

	/**
	 * Buttons start released, and each build() sees whatever the loop wrote last.
	 */
	public boolean upBtn = false;
	public boolean downBtn = false;
	public boolean stopBtn = false;
	public boolean rollBtn = false;
	public boolean backBtn = false;
	public boolean headlessBtn = false;
	public boolean gyroCheckBtn = false;
	// Altitude hold.
	public boolean hlBtn = false;
	public boolean handFlow = false;
	// Person follow; the 20-byte layout has no bit for it (the loop steers the sticks instead).
	public boolean follow = false;

	// Speed level 0..2, an index into the encoder's weights.
	public int speed = 0;

	public EncoderBase() {
	}
}
