// Stand-in for the host program's environment; the host is not rebuilt here.
package com.j_spaces.kernel;

public class Environment {

    /**
     * The host's home folder: the com.gs.home system property, else the working folder.
     */
    public static String getHomeDirectory() {
        return System.getProperty("com.gs.home", System.getProperty("user.dir"));
    }
}
