/*
 * Map of ESEntity nodes kept in the inherited list and looked up by a linear scan of node names,
 * where the first match wins. Both add methods replace a matching entry at its place and return
 * the old one, or append and return null. The no-argument and two-argument constructors make
 * read-only maps, and the public set and remove methods come from the base class, which throws on
 * them.
 */
package com.intel.xml.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class EntitiesMap extends NamedNodeMapImpl {
    //build an empty entity map
    public EntitiesMap() {
        this(READ_ONLY);
    }

    //build an entity map with the given mode
    public EntitiesMap(short mode) {
       super(mode, null, null);
    }
    public EntitiesMap(ESDocument ownerDocument, ESNode parentNode) {
        super(READ_ONLY, ownerDocument, parentNode);
    }

    //for get a writeable map
    public EntitiesMap(short mode, ESDocument ownerDocument, ESNode ownerNode) {
        super(mode, ownerDocument, ownerNode);
    }

    public Node getNamedItem(String name) {
        ESEntity entity=null;
        // A missing name gives a negative position, so the lookup returns null.
        int pos = findAttribute(name);
        if (pos >= 0) {
            entity = (ESEntity)attrList.get(pos);
        }
        return entity;
    }

    protected Node addNamedItem(Node node) throws DOMException {
        ESEntity entity = (ESEntity) node;
        ESEntity previous = null;
        int attributePosition = findAttribute(node.getNodeName());
        if (attributePosition >= 0) {
            previous = (ESEntity) attrList.get(attributePosition);
            attrList.set(attributePosition, entity);
        } else {
            attrList.add(entity);
        }
        return previous;
    }

    protected Node addNamedItemNS(Node node) {
        ESEntity entity = (ESEntity) node;
        ESEntity previous = null;
        // The entity's node name is used as the local name. With a null namespace URI this matches
        // an entry with no namespace whose local name is equal, or whose local name is null and
        // whose node name is equal.
        int attributePosition = findAttributeNS(entity.getNodeName(), entity.getNamespaceURI());
        if (attributePosition >= 0) {
            previous = (ESEntity) attrList.get(attributePosition);
            attrList.set(attributePosition, entity);
        }
        else{
            // If nothing matches by namespace, a plain node-name match is still replaced, so no
            // two entries share a name.
            attributePosition = findAttribute(entity.getNodeName());
            if (attributePosition >= 0) {
                previous = (ESEntity) attrList.get(attributePosition);
                attrList.set(attributePosition, entity);
            } else {
                attrList.add(entity);
            }
        }


        return previous;
    }

}
