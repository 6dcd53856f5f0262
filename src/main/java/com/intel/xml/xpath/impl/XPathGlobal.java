/*
 * Integer codes naming the result type requested from the native evaluator; each is a distinct
 * power of two, and evaluateDirect maps standard XPathConstants QNames onto them.
 */
package com.intel.xml.xpath.impl;

public class XPathGlobal {
    public static int EXPECT_RESULT_AS_ANY = 1;
    public static int EXPECT_RESULT_AS_BOOLEAN = 2;
    public static int EXPECT_RESULT_AS_INTEGER = 4;
    public static int EXPECT_RESULT_AS_NUMBER = 8;
    public static int EXPECT_RESULT_AS_STRING = 16;
    public static int EXPECT_RESULT_AS_NODE = 64;
    public static int EXPECT_RESULT_AS_NODESET = 128;
    public static int EXPECT_RESULT_AS_OBJECT = 256;
    public static int EXPECT_RESULT_AS_NATURAL = 512;
}
