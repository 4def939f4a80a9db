// Stand-in for the host program's service details source; the host is not rebuilt here.
package org.openspaces.pu.service;

public interface ServiceDetailsProvider {

    ServiceDetails[] getServicesDetails();
}
