/*
 * Returns "erty" when the first two arguments equal Double 3.0 and 4.0, a two-element Node array
 * when the first is a Node array, else null.
 */
package com.intel.xml.xpath.impl.test;

import java.util.List;

import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

import org.w3c.dom.Node;

public class testFunction implements XPathFunction {

    public Object evaluate(List args) throws XPathFunctionException {
     if( args.get(0).equals(3.0) && args.get(1).equals(4.0) )
         return "erty";
     else if( args.get(0) instanceof Node[] ){
         Node []inputNodes = (Node[]) args.get(0);
          int len=2;
          Node []resNode = new Node[len];
         for( int i=0; i<len; i++){
             if( inputNodes[i]!=null)
                resNode[i] = inputNodes[i].getParentNode();
         }
         // Replaces slot 1's parent with the input node itself.
         resNode[1] = inputNodes[1];
          return resNode;

     } else
        return null;
        
    }

}
