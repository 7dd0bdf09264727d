package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;

public final class ServiceSearch {

    private static UUID serviceUuid; 
    static {
        // Service class UUID 0x1106 (OBEX File Transfer)
        serviceUuid = new UUID(0x1106L);
    }

    public static final Vector services = new Vector();

    /**
     * Runs a full blocking inquiry first, then searches each found device one at a time. Checked
     * exceptions leave unchecked through rethrow.
     */
    public static void discoverServices() {
        try {
            RemoteDevice dev;

            //performs an inquiry to retrieve the devices around
            // and to populate the devices vector
            DeviceInquiry.inquireDevices();

            //clear the services vector
            services.removeAllElements();

            final ServiceSearchListener listener;
            final Object serviceSearchCompletedEvent = new Object();

            listener = new ServiceSearchListener(serviceSearchCompletedEvent);

            // The following code loops through the devices vector and calls searchServices
            // for each entry. Because searchServices is asynchronous,
            // we wait for the completion of the service discovery before proceeding.

            Enumeration en = DeviceInquiry.devices.elements();
            while (en.hasMoreElements()) {
                dev = (RemoteDevice) en.nextElement();
                // The lock is held across searchServices and wait(), so the listener's completion
                // cannot slip in before the wait. Only one search runs at a time.
                synchronized (serviceSearchCompletedEvent) {
                    // An IOException from getFriendlyName here ends the whole loop through
                    // rethrow.
                    DpdlLogger.log("search services on " + dev.getBluetoothAddress() + " " +
                            dev.getFriendlyName(false));
                    UUID[] uuidSet = new UUID[1];
                    uuidSet[0] = serviceUuid;

                    int[] attrSet = new int[1];
                    // Extra attribute ID requested on top of the default attributes searchServices
                    // returns.
                    attrSet[0] = 0x100;

                    LocalDevice.getLocalDevice().getDiscoveryAgent().
                            searchServices(attrSet, uuidSet, dev, listener);

                    serviceSearchCompletedEvent.wait();
                }
            }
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
