/*
 * Stands in for the host platform's PreparePropertysEventArgs: the field keys that plug-ins ask to
 * have loaded. The stand-in hands plug-ins whole entities, so it reads none of them.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
