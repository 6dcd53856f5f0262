/* Stand-in for the absent native core: com.intel.xml.validation.impl.NativeSchemaAcquire. */
#include "xmlcore.h"

#define GRAMMARS "xmlcore/Grammars"

JNIEXPORT jlong JNICALL Java_com_intel_xml_validation_impl_NativeSchemaAcquire_acquireGrammar(JNIEnv *env,
        jclass cls, jstring language, jobjectArray contents, jobjectArray systemIds, jobject resolver)
{
    XC_FORWARD(Long, 0, GRAMMARS, "acquireGrammar",
        "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Object;[Ljava/lang/String;Lorg/xml/sax/EntityResolver;)J",
        cls, language, contents, systemIds, resolver)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_validation_impl_NativeSchemaAcquire_acquireSchemaGrammar(JNIEnv *env,
        jclass cls, jobject schema)
{
    XC_FORWARD(Long, 0, GRAMMARS, "acquireSchemaGrammar", "(Ljava/lang/Class;Ljavax/xml/validation/Schema;)J",
        cls, schema)
}

JNIEXPORT void JNICALL Java_com_intel_xml_validation_impl_NativeSchemaAcquire_releaseGrammar(JNIEnv *env,
        jclass cls, jlong grammar)
{
    XC_FORWARD_VOID(GRAMMARS, "releaseGrammar", "(Ljava/lang/Class;J)V", cls, grammar)
}
