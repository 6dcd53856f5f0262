/* Stand-in for the absent native core: com.intel.xml.xpath.impl.XPathExpressionImpl and XPathImpl. */
#include "xmlcore.h"

#define XC_ENGINE "xmlcore/XPathEngine"

JNIEXPORT jlong JNICALL Java_com_intel_xml_xpath_impl_XPathExpressionImpl_compileExpression(
    JNIEnv *env, jobject self, jstring expression, jint resultType)
{
    XC_FORWARD(Long, 0, XC_ENGINE, "compileExpression",
        "(Lcom/intel/xml/xpath/impl/XPathExpressionImpl;Ljava/lang/String;I)J",
        self, expression, resultType)
}

JNIEXPORT jobject JNICALL Java_com_intel_xml_xpath_impl_XPathExpressionImpl_evalExpression(
    JNIEnv *env, jobject self, jlong expID, jlong peerId, jstring contextName, jlong offset,
    jint resultType, jboolean isDom)
{
    XC_FORWARD(Object, NULL, XC_ENGINE, "evalExpression",
        "(Lcom/intel/xml/xpath/impl/XPathExpressionImpl;JJLjava/lang/String;JIZ)Ljava/lang/Object;",
        self, expID, peerId, contextName, offset, resultType, isDom)
}

JNIEXPORT void JNICALL Java_com_intel_xml_xpath_impl_XPathExpressionImpl_destoryCompiledExpression(
    JNIEnv *env, jclass cls, jlong expID)
{
    XC_FORWARD_VOID(XC_ENGINE, "destoryCompiledExpression", "(Ljava/lang/Class;J)V", cls, expID)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_xpath_impl_XPathExpressionImpl_buildNativeFromDOM(
    JNIEnv *env, jclass cls, jobjectArray streamAtoms, jobjectArray symbolAtoms)
{
    XC_FORWARD(Long, 0, XC_ENGINE, "buildNativeFromDOM",
        "(Ljava/lang/Class;[Ljava/nio/ByteBuffer;[Ljava/nio/ByteBuffer;)J",
        cls, streamAtoms, symbolAtoms)
}

JNIEXPORT jobject JNICALL Java_com_intel_xml_xpath_impl_XPathImpl_evalExpression(
    JNIEnv *env, jobject self, jstring expression, jlong peerId, jstring contextProjection,
    jlong offset, jint returnType, jboolean docFlag)
{
    XC_FORWARD(Object, NULL, XC_ENGINE, "evalExpression",
        "(Lcom/intel/xml/xpath/impl/XPathImpl;Ljava/lang/String;JLjava/lang/String;JIZ)Ljava/lang/Object;",
        self, expression, peerId, contextProjection, offset, returnType, docFlag)
}
