/*
 * Stand-in for the absent native core: the natives of
 * com.intel.xml.transform.ESIIDocumentBuilder, forwarded to xmlcore.XsltEsiiDocument.
 */
#include "xmlcore.h"

#define CLS "xmlcore/XsltEsiiDocument"

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_ESIIDocumentBuilder_newXmlDocument(JNIEnv *env,
        jclass cls, jstring name, jlong stylesheetHandle, jobjectArray strings, jobjectArray symbolTable,
        jboolean byteStream)
{
    XC_FORWARD(Long, 0, CLS, "newXmlDocument",
               "(Ljava/lang/Class;Ljava/lang/String;J[Ljava/nio/ByteBuffer;[Ljava/nio/ByteBuffer;Z)J",
               cls, name, stylesheetHandle, strings, symbolTable, byteStream)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_ESIIDocumentBuilder_newXmlDocument2(JNIEnv *env,
        jclass cls, jstring name, jlong stylesheetHandle, jlong doc)
{
    XC_FORWARD(Long, 0, CLS, "newXmlDocument2", "(Ljava/lang/Class;Ljava/lang/String;JJ)J",
               cls, name, stylesheetHandle, doc)
}
