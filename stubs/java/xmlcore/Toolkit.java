package xmlcore;

import javax.xml.transform.TransformerFactory;

/**
 * Stand-in for the absent native core: the one-time set-up of the transform engine,
 * which here is the JDK's own XSLT implementation, loaded once.
 */
public final class Toolkit {
    private Toolkit() {
    }

    public static void initNapa(Class<?> toolkit) {
        TransformerFactory.newDefaultInstance();
    }
}
