package xmlcore;

import java.util.Arrays;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

/**
 * Stand-in for the absent native core: the output properties of a stylesheet
 * (com.intel.xml.transform.OutputProperties), in the slots of that class:
 * 0 method, 1 version, 2 encoding, 3 omit-xml-declaration, 4 standalone,
 * 5 doctype-public, 6 doctype-system, 7 cdata-section-elements, 8 indent,
 * 9 media-type. Slots read the stylesheet's properties; the values set by Java
 * are kept apart, and only they are applied to a transformation.
 */
public final class XsltOutputProperties {
    private static final String[] KEYS = { OutputKeys.METHOD, OutputKeys.VERSION, OutputKeys.ENCODING,
        OutputKeys.OMIT_XML_DECLARATION, OutputKeys.STANDALONE, OutputKeys.DOCTYPE_PUBLIC,
        OutputKeys.DOCTYPE_SYSTEM, OutputKeys.CDATA_SECTION_ELEMENTS, OutputKeys.INDENT, OutputKeys.MEDIA_TYPE };

    /** The int values of method and encoding, by slot. */
    private static final String[][] NAMES = { { null, "xml", "html", "text" }, null,
        { "US-ASCII", "UTF-16", "UTF-8", "ISO-8859-1" } };

    /** The stylesheet's properties, explicit ones with the defaults under them. */
    private final Properties m_stylesheet;

    /** The properties set by Java. */
    private final Properties m_set;

    private XsltOutputProperties(Properties stylesheet, Properties set) {
        m_stylesheet = stylesheet;
        m_set = set;
    }

    public static long getTemplateProperties(Object properties, long templatesHandle) {
        Templates templates = Handles.get(templatesHandle);
        return Handles.put(new XsltOutputProperties(templates.getOutputProperties(), new Properties()));
    }

    public static long cloneProperties(Object properties, long handle) {
        XsltOutputProperties source = Handles.get(handle);
        return Handles.put(new XsltOutputProperties(source.m_stylesheet, (Properties) source.m_set.clone()));
    }

    public static void destroy(Class<?> propertiesClass, long handle) {
        Handles.remove(handle);
    }

    /**
     * The method is 0 unless it is given; the yes/no slots are 1 for yes.
     */
    public static int getIntProperty(Object properties, long handle, int index) {
        String value = ((XsltOutputProperties) Handles.get(handle)).get(index);
        if (index == 0) {
            return value == null ? 0 : Arrays.asList(NAMES[0]).indexOf(value);
        }
        return "yes".equals(value) ? 1 : 0;
    }

    /**
     * @return the value of the slot, "" if it has none
     */
    public static String getStringProperty(Object properties, long handle, int index) {
        String value = ((XsltOutputProperties) Handles.get(handle)).get(index);
        return value == null ? "" : value;
    }

    public static void setIntProperty(Object properties, long handle, int index, int value) {
        String name;
        if (index < NAMES.length && NAMES[index] != null) {
            name = NAMES[index][value];
        } else {
            name = value == 0 ? "no" : "yes";
        }
        ((XsltOutputProperties) Handles.get(handle)).m_set.setProperty(KEYS[index], name);
    }

    public static void setStringProperty(Object properties, long handle, int index, String value) {
        ((XsltOutputProperties) Handles.get(handle)).m_set.setProperty(KEYS[index], value);
    }

    /** Applies the properties set by Java to a transformer. */
    static void apply(long handle, Transformer transformer) {
        XsltOutputProperties properties = Handles.get(handle);
        for (String key : properties.m_set.stringPropertyNames()) {
            transformer.setOutputProperty(key, properties.m_set.getProperty(key));
        }
    }

    private String get(int index) {
        String value = m_set.getProperty(KEYS[index]);
        if (value != null) {
            return value;
        }
        return index == 0 ? (String) m_stylesheet.get(KEYS[0]) : m_stylesheet.getProperty(KEYS[index]);
    }
}
