package unnamed;

import java.util.Enumeration;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Finds the OBEX service record of a device named by its friendly name or Bluetooth address,
 * among the devices of the last inquiry (an inquiry runs first when there are none).
 */
public final class ConnectionStack {

    /** Returns the device's first OBEX File Transfer (0x1106) service record, or null. */
    public ServiceRecord getServiceRecord(String btName) {
        try {
            if (DeviceInquiry.devices.isEmpty()) {
                DeviceInquiry.inquireDevices();
            }
            Enumeration en = DeviceInquiry.devices.elements();
            while (en.hasMoreElements()) {
                RemoteDevice dev = (RemoteDevice) en.nextElement();
                if (!btName.equalsIgnoreCase(dev.getBluetoothAddress()) && !btName.equals(dev.getFriendlyName(false))) {
                    continue;
                }
                final ServiceRecord[] found = new ServiceRecord[1];
                final Object lock = new Object();
                synchronized (lock) {
                    LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null,
                            new UUID[] {new UUID(0x1106L)}, dev, new DiscoveryListener() {
                        public void deviceDiscovered(RemoteDevice d, DeviceClass c) {
                        }

                        public void servicesDiscovered(int transID, ServiceRecord[] records) {
                            if (found[0] == null) {
                                found[0] = records[0];
                            }
                        }

                        public void serviceSearchCompleted(int transID, int respCode) {
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }

                        public void inquiryCompleted(int discType) {
                        }
                    });
                    lock.wait();
                }
                return found[0];
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
