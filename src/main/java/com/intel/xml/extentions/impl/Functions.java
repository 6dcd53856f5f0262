/*
 * Returns the given object unchanged if it is an instance of the class loaded by name; otherwise
 * throws ClassCastException.
 */
package com.intel.xml.extentions.impl;

class Functions {

    public static Object cast(String type, Object obj)
            throws ClassNotFoundException {

        Class c = Class.forName(type);
        if (!c.isInstance(obj))
            throw new ClassCastException();
        return obj;
    }
}
