/*
 * Read-only text node over a stream marker. Reading the value is inherited from CharacterDataImpl,
 * and this class adds the fixed name "#text" and the TEXT_NODE type. splitText throws a
 * DOMException, while isElementContentWhitespace and replaceWholeText throw
 * UnsupportedOperationException.
 */
package com.intel.xml.transform.dom.impl;

import com.intel.xml.dom.XMLIterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

final class TextImpl
    extends CharacterDataImpl
    implements Text
{

    ///////////////////
    //  Constructor  //
    ///////////////////

    public TextImpl(final XMLIterator.Marker marker,
        final NodeBuilder nodeBuilder)
    {
        super(marker, nodeBuilder);
    }

    ////////////////////////////
    //  Text implementation   //
    ////////////////////////////

    /**
     * See DOM specification
     */
    public Text splitText(final int offset) throws DOMException {
        // Splitting would change the tree, so it is reported as a DOM modification error rather
        // than as an unsupported operation.
        throw new DOMException(
            DOMException.NO_MODIFICATION_ALLOWED_ERR,
            "No modification allowed error: " +
            "the text node is read only."
        );
    }

    public String getNodeName() {
        return "#text";
    }

    public short getNodeType() {
        return Node.TEXT_NODE;
    }

    /**
     * See DOM specification
     */
    public String getWholeText() {
        // Returns only this node's own value, without joining adjacent text siblings.
        return getNodeValue();
    }

    /**
     * See DOM specification
     */
    public boolean isElementContentWhitespace() {
        throw new UnsupportedOperationException(
                "The 'isElementContentWhitespace' operation is not supported."
            );
    }

    /**
     * See DOM specification
     */
    public Text replaceWholeText(final String content) throws DOMException {
        throw new UnsupportedOperationException(
                "The 'replaceWholeText' operation is not supported."
            );
    }

}
