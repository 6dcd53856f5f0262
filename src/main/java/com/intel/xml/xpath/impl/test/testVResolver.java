/*
 * Resolves any variable whose local part is tv, in any namespace, to the String "88"; others
 * resolve to null.
 */
package com.intel.xml.xpath.impl.test;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathVariableResolver;

public class testVResolver implements XPathVariableResolver{

    public Object resolveVariable(QName qName) {
       if(qName.getLocalPart().equals( "tv")){
           return "88";
       }
       else
           return null;
    }

}
