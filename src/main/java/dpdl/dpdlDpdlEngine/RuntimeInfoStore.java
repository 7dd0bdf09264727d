package dpdl.dpdlDpdlEngine;

import dpdl.dpdlEncDec.DpdlPacketCodec;
import dpdl.dpdlUtil.DpdlRecordStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * The chunk swap runtime infos, one record each (UTF module, UTF module ID, UTF chunk name), kept
 * in a record store that stays open; runtimeInfos holds them as String[3] after getRuntimeInfos.
 */
final class RuntimeInfoStore {
    DpdlRecordStore records;
    Vector runtimeInfos = new Vector();

    RuntimeInfoStore() {
        records = new DpdlRecordStore().openRecordStore(DpdlPacketCodec.packetTag + "RuntimeInfo", true);
        getRuntimeInfos();
    }

    /** reads every record, in the order they were added, into runtimeInfos */
    Vector getRuntimeInfos() {
        runtimeInfos = new Vector();
        int[] ids = DpdlStorage.recordIds(records);
        for (int i = 0; i < ids.length; i++) {
            String[] info = read(ids[i]);
            if (info != null)
                runtimeInfos.addElement(info);
        }
        return runtimeInfos;
    }

    /** deletes every info of the chunk; false when there was none */
    boolean deleteRuntimeInfo(String chunkName) {
        boolean deleted = false;
        int[] ids = records.getRecordIds();
        for (int i = 0; i < ids.length; i++) {
            String[] info = read(ids[i]);
            try {
                if (info != null && info[2].equals(chunkName)) {
                    records.deleteRecord(ids[i]);
                    deleted = true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        getRuntimeInfos();
        return deleted;
    }

    private String[] read(int id) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
            return new String[] { in.readUTF(), in.readUTF(), in.readUTF() };
        } catch (Exception e) {
            return null;
        }
    }
}
