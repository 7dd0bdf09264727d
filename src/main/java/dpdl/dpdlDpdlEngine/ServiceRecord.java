package dpdl.dpdlDpdlEngine;

/**
 * An installed service, by name.
 */
public final class ServiceRecord {
    public String serviceName;

    public ServiceRecord(String serviceName) {
        this.serviceName = serviceName;
    }
}
