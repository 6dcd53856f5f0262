/* Stand-in for the absent native core: com.intel.xml.esii.ESIIBuilder, forwarded to xmlcore.EsiiBuilder. */
#include "xmlcore.h"

#define ESII_BUILDER "xmlcore/EsiiBuilder"
#define RECEIVER "Lcom/intel/xml/esii/ESIIBuilder;"

JNIEXPORT jlong JNICALL Java_com_intel_xml_esii_ESIIBuilder_startParsing(JNIEnv *env, jobject self,
        jbyteArray filebytes, jint filebytesLen, jboolean isLast, jcharArray dtdBuffer, jstring xmlFilePath,
        jlongArray grammerPoint, jlongArray nativePeer, jboolean encodingUndetermined)
{
    XC_FORWARD(Long, 0, ESII_BUILDER, "startParsing", "(" RECEIVER "[BIZ[CLjava/lang/String;[J[JZ)J",
            self, filebytes, filebytesLen, isLast, dtdBuffer, xmlFilePath, grammerPoint, nativePeer,
            encodingUndetermined)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_esii_ESIIBuilder_parse(JNIEnv *env, jobject self,
        jbyteArray filebytes, jint filebytesLen, jboolean isLast, jlong parseContextHandle)
{
    XC_FORWARD(Long, 0, ESII_BUILDER, "parse", "(" RECEIVER "[BIZJ)J",
            self, filebytes, filebytesLen, isLast, parseContextHandle)
}

JNIEXPORT jobjectArray JNICALL Java_com_intel_xml_esii_ESIIBuilder_getNativeEventStreamEx(JNIEnv *env, jobject self,
        jcharArray symBuffer, jintArray nodenumpass, jlong parseContextHandle, jlongArray memOverflowManager,
        jbooleanArray dtdOF, jbooleanArray symOF)
{
    XC_FORWARD(Object, NULL, ESII_BUILDER, "getNativeEventStreamEx",
            "(" RECEIVER "[C[IJ[J[Z[Z)[Ljava/nio/ByteBuffer;",
            self, symBuffer, nodenumpass, parseContextHandle, memOverflowManager, dtdOF, symOF)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_esii_ESIIBuilder_getNativeDTDBufferSize(JNIEnv *env, jobject self,
        jlong memOverflowManager)
{
    XC_FORWARD(Int, 0, ESII_BUILDER, "getNativeDTDBufferSize", "(" RECEIVER "J)I", self, memOverflowManager)
}

JNIEXPORT void JNICALL Java_com_intel_xml_esii_ESIIBuilder_getSkeleton(JNIEnv *env, jobject self,
        jlong parseContextHandle, jintArray marker, jbyteArray eventType, jintArray prevSibling,
        jintArray nextSibling, jintArray ownerNode, jintArray firstChild, jintArray firstAttr, jshortArray uri,
        jshortArray prefix, jshortArray localName, jcharArray text)
{
    XC_FORWARD_VOID(ESII_BUILDER, "getSkeleton", "(" RECEIVER "J[I[B[I[I[I[I[I[S[S[S[C)V",
            self, parseContextHandle, marker, eventType, prevSibling, nextSibling, ownerNode, firstChild,
            firstAttr, uri, prefix, localName, text)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_esii_ESIIBuilder_getNativeSymBufferSize(JNIEnv *env, jobject self,
        jlong memOverflowManager)
{
    XC_FORWARD(Int, 0, ESII_BUILDER, "getNativeSymBufferSize", "(" RECEIVER "J)I", self, memOverflowManager)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_esii_ESIIBuilder_copyDTDFromNativeBuffer(JNIEnv *env, jobject self,
        jlong memOverflowManager, jcharArray dtdBuffer)
{
    XC_FORWARD(Int, 0, ESII_BUILDER, "copyDTDFromNativeBuffer", "(" RECEIVER "J[C)I",
            self, memOverflowManager, dtdBuffer)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_esii_ESIIBuilder_copySymFromNativeBuffer(JNIEnv *env, jobject self,
        jlong memOverflowManager, jcharArray symBuffer)
{
    XC_FORWARD(Int, 0, ESII_BUILDER, "copySymFromNativeBuffer", "(" RECEIVER "J[C)I",
            self, memOverflowManager, symBuffer)
}

JNIEXPORT void JNICALL Java_com_intel_xml_esii_ESIIBuilder_destoryDoucmentInNative(JNIEnv *env, jclass cls,
        jlong uniqueId)
{
    XC_FORWARD_VOID(ESII_BUILDER, "destoryDoucmentInNative", "(Ljava/lang/Class;J)V", cls, uniqueId)
}

JNIEXPORT void JNICALL Java_com_intel_xml_esii_ESIIBuilder_destoryMemOverflowInNative(JNIEnv *env, jclass cls,
        jlong memOverflowManager)
{
    XC_FORWARD_VOID(ESII_BUILDER, "destoryMemOverflowInNative", "(Ljava/lang/Class;J)V", cls, memOverflowManager)
}
