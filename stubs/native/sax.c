/* Stand-in for the absent native core: the parser behind com.intel.xml.sax.XMLReaderImpl. */
#include "xmlcore.h"

#define SAX_PARSER "xmlcore/SaxParser"
#define READER "Lcom/intel/xml/sax/XMLReaderImpl;"

JNIEXPORT jlong JNICALL Java_com_intel_xml_sax_XMLReaderImpl_startParsing(JNIEnv *env, jobject self,
        jobject inputDataBuf, jint inputDataSize, jcharArray outputDataBuf, jint output_size,
        jint parseAttr, jlong pNativePar, jstring sysId, jstring baseUri)
{
    XC_FORWARD(Long, 0, SAX_PARSER, "startParsing",
            "(" READER "Ljava/lang/Object;I[CIIJLjava/lang/String;Ljava/lang/String;)J",
            self, inputDataBuf, inputDataSize, outputDataBuf, output_size, parseAttr, pNativePar,
            sysId, baseUri)
}

JNIEXPORT void JNICALL Java_com_intel_xml_sax_XMLReaderImpl_parse(JNIEnv *env, jobject self,
        jlong nativeParser, jobject inputDataBuf, jint inputDataSize, jcharArray outputDataBuf,
        jint outputsize, jboolean isLast)
{
    XC_FORWARD_VOID(SAX_PARSER, "parse", "(" READER "JLjava/lang/Object;I[CIZ)V",
            self, nativeParser, inputDataBuf, inputDataSize, outputDataBuf, outputsize, isLast)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_sax_XMLReaderImpl_getNativeBufferSize(JNIEnv *env,
        jobject self, jlong npar)
{
    XC_FORWARD(Int, 0, SAX_PARSER, "getNativeBufferSize", "(" READER "J)I", self, npar)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_sax_XMLReaderImpl_getNativeBuffer(JNIEnv *env,
        jobject self, jlong npar, jcharArray outputbuffer, jint output_buffer_size, jboolean isLast)
{
    XC_FORWARD(Int, 0, SAX_PARSER, "getNativeBuffer", "(" READER "J[CIZ)I",
            self, npar, outputbuffer, output_buffer_size, isLast)
}
