/*
 * Runs a blocking Bluetooth device inquiry: it clears the shared devices vector, starts a general
 * inquiry with an InquiryListener that appends each found RemoteDevice, and blocks the caller
 * until that listener signals completion.
 */
package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;

public final class DeviceInquiry {

    public static final Vector devices = new Vector();
    
    public static void inquireDevices() {
        try {
            final DiscoveryListener listener;
            // Object used to wait for the end of inquiry
            final Object inquiryCompletedEvent = new Object();
            
            // clear the registered devices
            devices.removeAllElements();

            listener = new InquiryListener(inquiryCompletedEvent);

            // The lock is taken before startInquiry so inquiryCompleted, which must take the same
            // lock to notify, cannot fire its notifyAll before this thread is waiting.
            synchronized (inquiryCompletedEvent) {
                boolean started = LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, listener);
                // If the inquiry fails to start, the method returns at once and devices stays
                // empty.
                if (started) {
                    DpdlLogger.log("wait for device inquiry to complete...");
                    inquiryCompletedEvent.wait();
                    DpdlLogger.log(devices.size() +  " device(s) found");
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
