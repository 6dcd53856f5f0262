package xmlcore;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Transformer;

/**
 * Stand-in for the absent native core: the parameters of a transformation
 * (com.intel.xml.transform.TemplateParameters), by name.
 */
public final class XsltParameters {
    private XsltParameters() {
    }

    public static long createParameters(Object parameters, int size) {
        return Handles.put(new LinkedHashMap<String, Object>(size));
    }

    public static void addStringParameter(Object parameters, long handle, String key, String value) {
        Handles.<Map<String, Object>>get(handle).put(key, value);
    }

    public static void destroy(Object parameters, long handle) {
        Handles.remove(handle);
    }

    /** Sets the parameters on a transformer. */
    static void apply(long handle, Transformer transformer) {
        for (Map.Entry<String, Object> parameter : Handles.<Map<String, Object>>get(handle).entrySet()) {
            transformer.setParameter(parameter.getKey(), parameter.getValue());
        }
    }
}
