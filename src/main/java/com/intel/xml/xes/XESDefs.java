/*
 * Integer codes for the event types in an event stream; SAXEventGenerator.processData reads each
 * code as one char from its buffer and picks the handler that parses that event's fields.
 */
package com.intel.xml.xes;

public final class XESDefs
{
    private XESDefs() {
    }
    
    // 0 is reserved for no event
    public static final int NO_EVENT                  =  0;
    
    // Volatile Category
    public static final int START_NAMESPACE           =  1;
    public static final int END_NAMESPACE             =  2;
    public static final int START_ELEMENT             =  3;
    public static final int END_ELEMENT               =  4;
    public static final int NAME                      =  5;
    public static final int ATTRIBUTE                 =  6;
    public static final int TEXT                      =  7;
    public static final int PI                        =  8;
    public static final int START_CDATA               =  9;
    public static final int END_CDATA                 = 10;
    public static final int COMMENT                   = 11;
    
    public static final int SPLITTED_COMMENT          = 12;
    public static final int END_SPLITTED_COMMENT      = 13;
    
}
