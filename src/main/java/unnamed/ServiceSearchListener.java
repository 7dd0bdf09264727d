package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Keeps the connection URL of each service found in ServiceSearch.services and wakes the search
 * waiting on the lock when a search ends.
 */
final class ServiceSearchListener implements DiscoveryListener {
    private final Object lock;

    ServiceSearchListener(Object lock) {
        this.lock = lock;
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
        for (int i = 0; i < serviceRecords.length; i++) {
            String url = serviceRecords[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url != null) {
                ServiceSearch.services.addElement(url);
            }
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void inquiryCompleted(int discType) {
    }
}
