/*
 * Receives Bluetooth inquiry callbacks for DeviceInquiry, recording each discovered device in the
 * shared DeviceInquiry.devices vector and waking the thread waiting on the shared lock once the
 * inquiry ends; service-search callbacks do nothing.
 */
package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class InquiryListener implements DiscoveryListener {
    private final Object lock;

    InquiryListener(Object lock) {
        this.lock = lock;
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {

        DpdlLogger.log("Device " + remoteDevice.getBluetoothAddress() + " found");
        DeviceInquiry.devices.addElement(remoteDevice);
        // An IOException while fetching the name only skips this log line; the device is already
        // recorded.
        try {
            DpdlLogger.log("     name " + remoteDevice.getFriendlyName(false));
        } catch (IOException ex) {
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
    }

    public final void inquiryCompleted(int discType) {
        DpdlLogger.log("Device Inquiry completed!");
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
