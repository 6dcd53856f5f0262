package xmlcore;

/**
 * Stand-in for the absent native core: the one-time set-up of the transform engine,
 * which here is the JDK's own XSLT implementation. That engine needs none: each
 * compile takes its own TransformerFactory.newDefaultInstance() (XsltTemplates).
 */
public final class Toolkit {
    private Toolkit() {
    }

    public static void initNapa(Class<?> toolkit) {
    }
}
