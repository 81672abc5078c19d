/*
 * Stands in for the host platform's ResManager: with no language packs, a text is its own
 * translation.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
