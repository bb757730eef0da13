/*
 * Stand-in for IBM's XML4J DOM parser, which no package registry serves. It is Xerces' DOMParser
 * under the name the library imports; parse, setFeature and getDocument are Xerces' own.
 */
package com.ibm.xml.parsers;

public class DOMParser extends org.apache.xerces.parsers.DOMParser {
}
