/*
 * Converts an argument from an XSLT-style value (string, boolean, double, DOM node, node list or
 * node iterator) into a value suited to a Java parameter type. It dispatches on the runtime kind
 * of the argument. Node values are reduced to booleans, to their first node or to text through
 * XMLConverter. Text is then parsed into characters, booleans or numbers. Values of other kinds
 * pass through mostly unchanged.
 */
package com.intel.xml.extentions.impl;

import com.intel.xml.util.impl.XMLConverter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

class TypeConverter {
    
    public static Object convert(Object param, Class formal) {
        
        // String, Boolean and Double are tested first. Any other Number, such as Integer, falls to
        // fromObject, which handles only String, Class and primitive targets.
        if (param instanceof java.lang.String)
            return fromString((String) param, formal);
        else if (param instanceof java.lang.Boolean)
            return fromBoolean((Boolean) param, formal);
        else if (param instanceof java.lang.Double)
            return fromDouble((Double) param, formal);
        else if (param instanceof org.w3c.dom.Node)
            return fromNode((Node) param, formal);
        else if (param instanceof org.w3c.dom.NodeList)
            return fromNodeList((NodeList) param, formal);
        else if (param instanceof org.w3c.dom.traversal.NodeIterator)
            return fromNodeIterator((NodeIterator) param, formal);
        else
            return fromObject(param, formal);
    }

    private static Object fromNodeIterator(NodeIterator iterator, Class formal) {
        // Calling nextNode advances the iterator, so converting to boolean or Node consumes the
        // first node of the iterator that was passed in.
        if (formal.equals(Boolean.class) || formal.equals(boolean.class))
            return iterator.nextNode() == null ? Boolean.FALSE : Boolean.TRUE;
        else if (formal.equals(Node.class))
            return iterator.nextNode();
        else if (formal.equals(NodeList.class))
            return XMLConverter.convertToNodeList(iterator);
        else if (formal.equals(NodeIterator.class) || formal.equals(Object.class))
            return iterator;
        else {
            // Other targets use the text of the first node, or an empty string when the iterator
            // is exhausted. That text is then parsed by fromString.
            Node node = iterator.nextNode();
            String str = (node == null) ? "" : XMLConverter.convertToString(node);
            return fromString(str, formal);
        }
    }

    private static Object fromNodeList(NodeList list, Class formal) {
        int listLen = list.getLength();
        // The boolean is true when the list is non-empty. A Node target gets the first item, or
        // null for an empty list.
        if (formal.equals(Boolean.class) || formal.equals(boolean.class))
            return (listLen == 0) ? Boolean.FALSE : Boolean.TRUE;
        else if (formal.equals(Node.class))
            return (listLen == 0) ? null : list.item(0);
        else if (formal.equals(NodeIterator.class))
            return XMLConverter.convertToNodeIterator(list);
        else if (formal.equals(NodeList.class) || formal.equals(Object.class))
            return list;
        else {
            String str = (listLen == 0) ? "" : XMLConverter.convertToString(list
                    .item(0));
            return fromString(str, formal);
        }
    }

    private static Object fromNode(Node node, Class formal) {
        // A node always converts to true, whatever its content.
        if (formal.equals(Boolean.class) || formal.equals(boolean.class))
            return Boolean.TRUE;
        else if (formal.equals(NodeList.class))
            return XMLConverter.convertToNodeList(node);
        else if (formal.equals(NodeIterator.class))
            return XMLConverter.convertToNodeIterator(node);
        else if (formal.equals(Node.class) || formal.equals(Object.class))
            return node;
        else
            return fromString(XMLConverter.convertToString(node), formal);
    }

    /**
     * A primitive target is reached by way of the text form: an Integer 5 passed to an int
     * parameter becomes "5", then 5.0, then 5.
     */
    private static Object fromObject(Object obj, Class f) {
        if (f.equals(java.lang.String.class))
            return obj.toString();
        else if (f.equals(java.lang.Class.class))
            return obj.getClass();
        else if (f.isPrimitive())
            return (fromString(obj.toString(), f));
        else
            return obj;
    }

    /**
     * A non-empty string converts to true, so even "false" becomes TRUE. An empty string converts
     * to the character with code zero.
     */
    private static Object fromString(String str, Class f) {
        if ((f.equals(Character.class)) || (f.equals(char.class))) {
            return (str.length() == 0) ? (new Character((char) 0)) : (new Character(
                    str.charAt(0)));
        } else if ((f.equals(Boolean.class)) || (f.equals(boolean.class)))
            return (str.length() != 0) ? Boolean.TRUE: Boolean.FALSE;
        else if (f.equals(String.class) || f.equals(Object.class))
            return str;
        Double num;
        try {
            // Text that does not parse as a number becomes NaN. Narrowing then turns NaN into 0
            // for the integer types, and "3.9" becomes 3 for int.
            num = Double.valueOf(str);
        } catch (NumberFormatException e) {
            num = new Double(Double.NaN);
        }
        if (f.equals(Double.class) || f.equals(double.class))
            return num;
        if (f.equals(Float.class) || f.equals(float.class))
            return new Float(num.floatValue());
        if (f.equals(Long.class) || f.equals(long.class))
            return new Long(num.longValue());
        if (f.equals(Integer.class) || f.equals(int.class))
            return new Integer(num.intValue());
        if (f.equals(Short.class) || f.equals(short.class))
            return new Short(num.shortValue());
        if (f.equals(Byte.class) || f.equals(byte.class))
            return new Byte(num.byteValue());
        else
            return str;
    }

    private static Object fromBoolean(Boolean b, Class f) {
        // A Boolean goes unchanged to every target except String, including numeric targets.
        if (f.equals(String.class))
            return b.toString();
        else
            return b;
    }

    private static Object fromDouble(Double d, Class f) {
        if (f.equals(String.class))
            return d.toString();
        // True only for a value that is neither NaN nor zero, so 0.0 and NaN both give false.
        if ((f.equals(Boolean.class)) || (f.equals(boolean.class)))
            return new Boolean((!d.isNaN()) && (d.doubleValue() != 0.0));
        if ((f.equals(Float.class)) || (f.equals(float.class)))
            return new Float(d.floatValue());
        if ((f.equals(Long.class)) || (f.equals(long.class)))
            return new Long(d.longValue());
        if ((f.equals(Integer.class)) || (f.equals(int.class)))
            return new Integer(d.intValue());
        if ((f.equals(Short.class)) || (f.equals(short.class)))
            return new Short(d.shortValue());
        if ((f.equals(Byte.class)) || (f.equals(byte.class)))
            return new Byte(d.byteValue());
        // The value is truncated to int and only its low 16 bits are kept, so 65.7 becomes the
        // character with code 65.
        if ((f.equals(Character.class)) || (f.equals(char.class)))
            return (new Character((char) (d.intValue() & 0xffff)));
        else
            return d;
    }
}
