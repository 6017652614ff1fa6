package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager. No translated resources are installed, so
 * each text is its default.
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
