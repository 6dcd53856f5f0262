/*
 * Stand-in for the absent native core: the natives of
 * com.intel.xml.transform.DocumentIterator, forwarded to xmlcore.XsltIterator.
 */
#include "xmlcore.h"

#define OBJ "Ljava/lang/Object;"
#define CLS "xmlcore/XsltIterator"

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_DocumentIterator_createIterator(JNIEnv *env,
        jobject self, jlong nodeHandle)
{
    XC_FORWARD(Long, 0, CLS, "createIterator", "(" OBJ "J)J", self, nodeHandle)
}

JNIEXPORT void JNICALL Java_com_intel_xml_transform_DocumentIterator_getPrefixURIName(JNIEnv *env,
        jobject self, jobjectArray names, jlong handle)
{
    XC_FORWARD_VOID(CLS, "getPrefixURIName", "(" OBJ "[Ljava/lang/String;J)V", self, names, handle)
}

JNIEXPORT jstring JNICALL Java_com_intel_xml_transform_DocumentIterator_getText(JNIEnv *env,
        jobject self, jlong iteratorHandle)
{
    XC_FORWARD(Object, NULL, CLS, "getText", "(" OBJ "J)Ljava/lang/String;", self, iteratorHandle)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_transform_DocumentIterator_gotoMarker(JNIEnv *env,
        jobject self, jlong docHandle, jlong marker)
{
    XC_FORWARD(Int, 0, CLS, "gotoMarker", "(" OBJ "JJ)I", self, docHandle, marker)
}

JNIEXPORT jboolean JNICALL Java_com_intel_xml_transform_DocumentIterator_moveParent(JNIEnv *env,
        jobject self, jlong docHandle)
{
    XC_FORWARD(Boolean, JNI_FALSE, CLS, "moveParent", "(" OBJ "J)Z", self, docHandle)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_DocumentIterator_mark_1(JNIEnv *env,
        jobject self, jlong handle)
{
    XC_FORWARD(Long, 0, CLS, "mark_", "(" OBJ "J)J", self, handle)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_transform_DocumentIterator_next(JNIEnv *env,
        jobject self, jlong handle)
{
    XC_FORWARD(Int, 0, CLS, "next", "(" OBJ "J)I", self, handle)
}

JNIEXPORT jboolean JNICALL Java_com_intel_xml_transform_DocumentIterator_nextElement(JNIEnv *env,
        jobject self, jlong handle)
{
    XC_FORWARD(Boolean, JNI_FALSE, CLS, "nextElement", "(" OBJ "J)Z", self, handle)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_transform_DocumentIterator_nextSibling(JNIEnv *env,
        jobject self, jlong handle)
{
    XC_FORWARD(Int, 0, CLS, "nextSibling", "(" OBJ "J)I", self, handle)
}

JNIEXPORT void JNICALL Java_com_intel_xml_transform_DocumentIterator_deleteIterator(JNIEnv *env,
        jobject self, jlong iterHandle)
{
    XC_FORWARD_VOID(CLS, "deleteIterator", "(" OBJ "J)V", self, iterHandle)
}
