/*
 * Text node whose split keeps the leading characters and moves the rest into a new text node that
 * it links right after itself under the same parent. The public constructors set SYNC_DATA, which
 * the protected one leaves clear. getWholeText, isElementContentWhitespace and replaceWholeText
 * all throw UnsupportedOperationException.
 */
package com.intel.xml.dom.impl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ESText extends ESCharacterData implements Text {
    public ESText(ESDocument ownerDocument) {
        this(ownerDocument, 0);
    }

    public ESText(ESDocument ownerDocument, int nodeId) {
        super(ownerDocument, nodeId, -1);

        flag |= SYNC_DATA;
    }

    protected ESText(ESDocument ownerDocument, int nodeId, int marker) {
        super(ownerDocument, nodeId, marker);
    }

    public Text splitText(int offset) throws DOMException {
        if (isReadOnly()) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "The text node is read only.");
        }
        // An offset equal to the length is allowed: splitting "abc" at 3 keeps "abc" and returns a
        // node holding "".
        if (offset < 0 || offset > getLength()) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Invalide index size.");
        } else {
            // The new node gets its text before it gets a dynamic node id.
            ESText newText = new ESText(ownerDocument);
            newText.setData(this.characterData.substring(offset));
            newText.id = ownerDocument.applyDynamicNodeId();
            this.setData(this.characterData.substring(0, offset));
            ESNode parent = (ESNode) this.getParentNode();
            // A node with no parent still splits, and the new node is returned without being
            // linked anywhere.
            if (null != parent) {
                ESNodeList childs = (ESNodeList) parent.getChildNodes();
                Node nextNode = this.getNextSibling();
                // With no next sibling the new node is simply appended to the parent's list.
                if (null == nextNode) {
                    childs.addNode(newText);
                } else {
                    // The walk finds this node's index among the children. For children A, this, C
                    // it stops at 1, so the insert at 2 puts the new node before C, which then
                    // becomes its next sibling.
                    Node tmpChild = parent.getFirstChild();
                    int position = 0;
                    while (tmpChild != null && !tmpChild.equals(this)) {
                        tmpChild = tmpChild.getNextSibling();
                        position++;
                    }
                    childs.insertNode(newText, position + 1);
                }
                // The parent's version goes up once, after its child list has changed.
                parent.version++;
            }
            return newText;
        }
    }

    public short getNodeType() {
        return Node.TEXT_NODE;
    }

    public String getNodeName() {
        return "#text";
    }

    public String getWholeText() {
        throw new UnsupportedOperationException("The 'getWholeText' operation is not supported.");
    }

    public boolean isElementContentWhitespace() {
        throw new UnsupportedOperationException("The 'isElementContentWhitespace' operation is not supported.");
    }

    public Text replaceWholeText(String content) throws DOMException {
        throw new UnsupportedOperationException("The 'replaceWholeText' operation is not supported.");
    }

}
