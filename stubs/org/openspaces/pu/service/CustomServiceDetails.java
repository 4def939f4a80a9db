// Stand-in for the host program's free-form service details; the host is not rebuilt here.
package org.openspaces.pu.service;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomServiceDetails implements ServiceDetails {
    private final String id;
    private final String serviceSubType;
    private final String description;
    private final String longDescription;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public CustomServiceDetails(String id, String serviceSubType, String description, String longDescription) {
        this.id = id;
        this.serviceSubType = serviceSubType;
        this.description = description;
        this.longDescription = longDescription;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
