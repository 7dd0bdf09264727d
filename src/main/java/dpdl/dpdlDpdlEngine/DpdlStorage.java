package dpdl.dpdlDpdlEngine;

import dpdl.dpdlEncDec.DpdlPacketCodec;
import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlUtil.DpdlRecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

/**
 * Keeps installed services in record stores named with DpdlPacketCodec's tags: servicesTag holds
 * one record a service (UTF name, then its stored header), serviceNamesTag the header index (int
 * name hash, int service record id); per service, fragmentsTag + "_" + name holds the data
 * fragments and packetTag + "_" + name the fragment index (int end offset, int fragment id).
 * Each call opens the stores it needs and closes them again.
 */
public class DpdlStorage extends DpdlPacketCodec {

    /** the service whose fragment store storeDpdlFragment writes to */
    private String fragmentService = null;

    public DpdlStorage() {
        super();
    }

    public DpdlStorage(String name) {
        super();
    }

    /** all installed services */
    public ServiceRecord[] getDpdlServiceNamesObj() {
        DpdlRecordStore store = new DpdlRecordStore().openRecordStore(servicesTag, true);
        int[] ids = recordIds(store);
        ServiceRecord[] services = new ServiceRecord[ids.length];
        for (int i = 0; i < ids.length; i++) {
            services[i] = new ServiceRecord(readName(store.getRecord(ids[i])));
        }
        close(store);
        return services;
    }

    /** stores a service's header bytes under its name; returns the service id, -1 on failure */
    public int storeDpdlService(String serviceName, byte[] header) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(serviceName);
            out.write(header);
            return add(servicesTag, bytes.toByteArray());
        } catch (Exception e) {
            DpdlLogger.log("unable to store service " + serviceName);
            return -1;
        }
    }

    /** indexes a service id by the hash of the service name */
    public void storeDpdlHeaderIndex(int nameHash, int serviceId) {
        add(serviceNamesTag, pair(nameHash, serviceId));
    }

    /** the stored header bytes of a service (as decompileHEADER reads them), empty if unknown */
    public byte[] loadLastFragment(String serviceName) {
        byte[] header = new byte[0];
        DpdlRecordStore index = new DpdlRecordStore().openRecordStore(serviceNamesTag, true);
        int serviceId = findIndex(index, serviceName.hashCode(), false);
        close(index);
        if (serviceId > 0) {
            DpdlRecordStore store = new DpdlRecordStore().openRecordStore(servicesTag, true);
            byte[] record = store.getRecord(serviceId);
            close(store);
            if (record != null) {
                int nameLength = 2 + ((record[0] & 0xff) << 8 | record[1] & 0xff);
                header = Arrays.copyOfRange(record, nameLength, record.length);
            }
        }
        return header;
    }

    /** deletes a service and its index entry; false if it is not installed */
    public boolean deleteDpdlService(String serviceName) {
        DpdlRecordStore index = new DpdlRecordStore().openRecordStore(serviceNamesTag, true);
        int serviceId = findIndex(index, serviceName.hashCode(), true);
        close(index);
        if (serviceId <= 0) {
            return false;
        }
        DpdlRecordStore store = new DpdlRecordStore().openRecordStore(servicesTag, true);
        try {
            store.deleteRecord(serviceId);
        } catch (Exception e) {
            DpdlLogger.log("unable to delete service " + serviceName);
        }
        close(store);
        return true;
    }

    /** creates the fragment store and fragment index of a service; later fragments go there */
    public void allocateFragmentStore(String serviceName) {
        fragmentService = serviceName;
        close(new DpdlRecordStore().openRecordStore(fragmentsTag + "_" + serviceName, true));
        close(new DpdlRecordStore().openRecordStore(packetTag + "_" + serviceName, true));
    }

    /** deletes the fragment store and fragment index of a service */
    public void deallocateFragmentStore(String serviceName) {
        try {
            DpdlRecordStore.deleteRecordStore(fragmentsTag + "_" + serviceName);
            DpdlRecordStore.deleteRecordStore(packetTag + "_" + serviceName);
        } catch (Exception e) {
            DpdlLogger.log("unable to delete the fragments of " + serviceName);
        }
    }

    /** adds a fragment to the allocated fragment store; returns its id, -1 on failure */
    public int storeDpdlFragment(byte[] fragment) {
        return add(fragmentsTag + "_" + fragmentService, fragment);
    }

    /** indexes a fragment id by the data offset its fragment ends at */
    public void storeDpdlFragmentID(int endOffset, int fragmentId) {
        add(packetTag + "_" + fragmentService, pair(endOffset, fragmentId));
    }

    /** the stored fragments of a service concatenated in order (the packet's data part), null if none */
    public byte[] loadDpdlFragments(String serviceName) {
        DpdlRecordStore index = new DpdlRecordStore().openRecordStore(packetTag + "_" + serviceName, false);
        DpdlRecordStore store = new DpdlRecordStore().openRecordStore(fragmentsTag + "_" + serviceName, false);
        if (index == null || store == null) {
            close(index);
            close(store);
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] ids = recordIds(index);
        try {
            for (int i = 0; i < ids.length; i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(index.getRecord(ids[i])));
                in.readInt();
                data.write(store.getRecord(in.readInt()));
            }
        } catch (Exception e) {
            DpdlLogger.log("unable to load the fragments of " + serviceName);
            data = null;
        }
        close(index);
        close(store);
        return data == null ? null : data.toByteArray();
    }

    /** the record id stored under key in an index store, 0 if none; optionally deletes the entry */
    private static int findIndex(DpdlRecordStore index, int key, boolean delete) {
        int[] ids = recordIds(index);
        for (int i = 0; i < ids.length; i++) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(index.getRecord(ids[i])));
                if (in.readInt() == key) {
                    int id = in.readInt();
                    if (delete) {
                        index.deleteRecord(ids[i]);
                    }
                    return id;
                }
            } catch (Exception e) {
                DpdlLogger.log("unable to read index record " + ids[i]);
            }
        }
        return 0;
    }

    /** adds a record to the named store; returns its id, -1 on failure */
    private static int add(String storeName, byte[] data) {
        DpdlRecordStore store = new DpdlRecordStore().openRecordStore(storeName, true);
        try {
            return store.addRecord(data, data.length);
        } catch (Exception e) {
            DpdlLogger.log("unable to add a record to " + storeName);
            return -1;
        } finally {
            close(store);
        }
    }

    /** the ids of a store's records in the order they were added */
    static int[] recordIds(DpdlRecordStore store) {
        int[] ids = store.getRecordIds();
        Arrays.sort(ids);
        return ids;
    }

    private static byte[] pair(int a, int b) {
        return new byte[] { (byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a,
                            (byte) (b >> 24), (byte) (b >> 16), (byte) (b >> 8), (byte) b };
    }

    private static String readName(byte[] record) {
        try {
            return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
        } catch (Exception e) {
            return "null";
        }
    }

    private static void close(DpdlRecordStore store) {
        try {
            if (store != null) {
                store.close();
            }
        } catch (Exception e) {
            DpdlLogger.log("unable to close a record store");
        }
    }
}
