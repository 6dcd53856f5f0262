/*
 * Holds shared constants with no behavior: a table of XML attribute type names and integer event
 * codes, none of them equal to NO_EVENT's zero.
 */
package com.intel.xml.ses;

final public class SESDefs {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private SESDefs() {
    }

    /**
     * Eleven names sit at indexes 0 through 10, so any index into this array must stay in that
     * range.
     */
    public static final String ATTR_TYPE[]
            = {"CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES",
                "NMTOKEN", "NMTOKENS", "NOTATION", "ENUMERATION", "COUNT"};
    /////events/////////

    public static final int NO_EVENT = 0; // no events
    /**
     * Codes from here through SKIP_ENTITY run consecutively from 226 to 246.
     */
    public static final int START_ELEMENT = 226;
    public static final int END_ELEMENT = 227;
    public static final int START_NAMESPACE = 228;
    public static final int END_NAMESPACE = 229;
    public static final int ATTRIBUTE = 230;
    public static final int TEXT = 231;
    public static final int PI = 232;
    public static final int COMMENT = 233;
    public static final int START_CDTAT = 234;
    public static final int END_CDATA = 235;
    public static final int START_DTD = 236;
    public static final int END_DTD = 237;
    public static final int START_ENTITY = 238;
    public static final int END_ENTITY = 239;
    public static final int ATTRI_DECL = 240;
    public static final int ELEM_DECL = 241;
    public static final int EXTERNAL_ENTITY = 242;
    public static final int INTERNAL_ENTITY = 243;
    public static final int NOTATION_DECL = 244;
    public static final int UNPARSED_NOTATION_DECL = 245;
    public static final int SKIP_ENTITY = 246;
    public static final int NAME = 253;
    public static final int ERROR = 254;
    /**
     * CONTINUE is 65535, the largest unsigned 16-bit value, and END is one below it.
     */
    public static final int CONTINUE = 65535;
    public static final int END = 65534;
}
