package xmlcore;

import javax.xml.transform.TransformerFactory;

/**
 * Stand-in for the absent native core: the one-time set-up of the transform engine,
 * which here is the JDK's own XSLT implementation.
 */
public final class Toolkit {
    private static volatile TransformerFactory m_transformerFactory;

    private Toolkit() {
    }

    public static void initNapa(Class<?> toolkit) {
        m_transformerFactory = TransformerFactory.newDefaultInstance();
    }

    /** The JDK's transformer factory the transform stand-in compiles with. */
    public static TransformerFactory transformerFactory() {
        if (m_transformerFactory == null) {
            initNapa(null);
        }
        return m_transformerFactory;
    }
}
