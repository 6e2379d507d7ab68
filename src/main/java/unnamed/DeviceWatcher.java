/*
 * Callback type fired on a device change, which passes in the watcher that saw it.
 */
package unnamed;

public class DeviceWatcher {
    public interface Listener {
        void onDeviceChanged(DeviceWatcher w);
    }
}
