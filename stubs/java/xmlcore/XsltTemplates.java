package xmlcore;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import com.intel.xml.util.impl.InternalResolver;

/**
 * Stand-in for the absent native core: the natives of
 * com.intel.xml.transform.TemplatesImpl. A compiled stylesheet is a JDK
 * Templates, compiled from the stylesheet's document; includes and imports are
 * fetched through the templates' <code>resolve</code> callback, and warnings
 * and errors go to the listener of its <code>getErrorListener</code> callback.
 */
public final class XsltTemplates {
    private XsltTemplates() {
    }

    public static long compileStylesheet(Object templates, long docHandle, String systemId)
            throws TransformerException {
        XsltDocument document = Handles.get(docHandle);
        TransformerFactory factory = TransformerFactory.newDefaultInstance();
        Resolver resolver = new Resolver(templates);
        factory.setURIResolver(resolver);
        factory.setErrorListener(listener((ErrorListener) callback(templates, "getErrorListener")));
        try {
            return Handles.put(factory.newTemplates(new DOMSource(document.dom, systemId)));
        } finally {
            // The JDK templates keep the resolver: without its owner, the templates can be freed.
            resolver.m_owner = null;
        }
    }

    public static void deleteTemplates(Class<?> templatesClass, long handle) {
        Handles.remove(handle);
    }

    /**
     * A resolver over the callback <code>byte[] resolve(String href, String base)</code> of a
     * templates or transformer, which gives the bytes of the resource or null if it cannot be
     * opened.
     */
    static final class Resolver implements URIResolver {
        Object m_owner;

        Resolver(Object owner) {
            m_owner = owner;
        }

        public Source resolve(String href, String base) throws TransformerException {
            byte[] bytes = (byte[]) callback(m_owner, "resolve", href, base);
            if (bytes == null) {
                throw new TransformerException("Cannot open " + href);
            }
            try {
                URI uri = (base == null) ? InternalResolver.BASE_URI.resolve(href) : new URI(base).resolve(href);
                return new StreamSource(new ByteArrayInputStream(bytes), uri.toString());
            } catch (URISyntaxException e) {
                throw new TransformerException(e);
            }
        }
    }

    /**
     * A listener handing warnings and errors on to the given one. Fatal errors are thrown: the
     * caller of the native method reports them.
     */
    static ErrorListener listener(final ErrorListener target) {
        return new ErrorListener() {
            public void warning(TransformerException exception) throws TransformerException {
                target.warning(exception);
            }

            public void error(TransformerException exception) throws TransformerException {
                target.error(exception);
            }

            public void fatalError(TransformerException exception) throws TransformerException {
                throw exception;
            }
        };
    }

    /**
     * Calls a method of the project's code by its name, as native code does whatever its access;
     * arguments are Strings.
     */
    static Object callback(Object owner, String name, String... args) throws TransformerException {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Method method = owner.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(owner, (Object[]) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof TransformerException) {
                throw (TransformerException) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new TransformerException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
