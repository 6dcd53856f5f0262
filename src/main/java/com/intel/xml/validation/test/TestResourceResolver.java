package com.intel.xml.validation.test;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves nothing itself: each resource is left to the default resolution.
 */
public class TestResourceResolver implements LSResourceResolver {

    public LSInput resolveResource(String type, String namespaceURI, String publicId,
            String systemId, String baseURI) {
        // Null tells the caller to open the resource by its system id itself.
        return null;
    }

}
