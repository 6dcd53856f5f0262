package com.intel.xml.sax;

import org.xml.sax.ext.Attributes2Impl;

/**
 * The attribute list handed to content handlers, with the SAX2 extension information.
 */
public class Attribute2Impl extends Attributes2Impl {
}
