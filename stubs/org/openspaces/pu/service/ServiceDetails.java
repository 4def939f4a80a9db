// Stand-in for the host program's service details; the host is not rebuilt here.
package org.openspaces.pu.service;

import java.util.Map;

public interface ServiceDetails {

    Map<String, Object> getAttributes();
}
