/*
 * Stand-in for the absent native core: the natives of com.intel.xml.transform
 * (DocumentBuilder, TemplatesImpl, OutputProperties, TemplateParameters and
 * TransformerImpl's transforms), forwarded to the xmlcore.Xslt* classes.
 */
#include "xmlcore.h"

#define OBJ "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"

/* DocumentBuilder */

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_DocumentBuilder_createDocumentFromByteBuffer(JNIEnv *env,
        jobject self, jlong stylesheetHandle, jstring systemId, jbyteArray buf, jint size, jboolean ignore, jboolean last)
{
    XC_FORWARD(Long, 0, "xmlcore/XsltDocument", "createDocumentFromByteBuffer", "(" OBJ "J" STR "[BIZZ)J",
               self, stylesheetHandle, systemId, buf, size, ignore, last)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_DocumentBuilder_createDocumentFromCharBuffer(JNIEnv *env,
        jobject self, jlong stylesheetHandle, jstring systemId, jcharArray buf, jint size, jboolean ignore, jboolean last)
{
    XC_FORWARD(Long, 0, "xmlcore/XsltDocument", "createDocumentFromCharBuffer", "(" OBJ "J" STR "[CIZZ)J",
               self, stylesheetHandle, systemId, buf, size, ignore, last)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_DocumentBuilder_parseByteBuffer(JNIEnv *env,
        jobject self, jlong doc, jbyteArray buf, jint size, jboolean last)
{
    XC_FORWARD(Long, 0, "xmlcore/XsltDocument", "parseByteBuffer", "(" OBJ "J[BIZ)J", self, doc, buf, size, last)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_DocumentBuilder_parseCharBuffer(JNIEnv *env,
        jobject self, jlong doc, jcharArray buf, jint size, jboolean last)
{
    XC_FORWARD(Long, 0, "xmlcore/XsltDocument", "parseCharBuffer", "(" OBJ "J[CIZ)J", self, doc, buf, size, last)
}

JNIEXPORT void JNICALL Java_com_intel_xml_transform_DocumentBuilder_deleteNativeDocument(JNIEnv *env,
        jobject self, jlong handle)
{
    XC_FORWARD_VOID("xmlcore/XsltDocument", "deleteNativeDocument", "(" OBJ "J)V", self, handle)
}

/* TemplatesImpl */

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_TemplatesImpl_compileStylesheet(JNIEnv *env,
        jobject self, jlong docHandle, jstring systemId)
{
    XC_FORWARD(Long, 0, "xmlcore/XsltTemplates", "compileStylesheet", "(" OBJ "J" STR ")J", self, docHandle, systemId)
}

JNIEXPORT void JNICALL Java_com_intel_xml_transform_TemplatesImpl_deleteTemplates(JNIEnv *env,
        jclass cls, jlong handle)
{
    XC_FORWARD_VOID("xmlcore/XsltTemplates", "deleteTemplates", "(Ljava/lang/Class;J)V", cls, handle)
}

/* OutputProperties */

JNIEXPORT void JNICALL Java_com_intel_xml_transform_OutputProperties_destroy(JNIEnv *env,
        jclass cls, jlong handle)
{
    XC_FORWARD_VOID("xmlcore/XsltOutputProperties", "destroy", "(Ljava/lang/Class;J)V", cls, handle)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_transform_OutputProperties_getIntProperty(JNIEnv *env,
        jobject self, jlong handle, jint index)
{
    XC_FORWARD(Int, 0, "xmlcore/XsltOutputProperties", "getIntProperty", "(" OBJ "JI)I", self, handle, index)
}

JNIEXPORT jstring JNICALL Java_com_intel_xml_transform_OutputProperties_getStringProperty(JNIEnv *env,
        jobject self, jlong handle, jint index)
{
    XC_FORWARD(Object, NULL, "xmlcore/XsltOutputProperties", "getStringProperty", "(" OBJ "JI)" STR,
               self, handle, index)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_OutputProperties_getTemplateProperties(JNIEnv *env,
        jobject self, jlong templatesHandle)
{
    XC_FORWARD(Long, 0, "xmlcore/XsltOutputProperties", "getTemplateProperties", "(" OBJ "J)J", self, templatesHandle)
}

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_OutputProperties_cloneProperties(JNIEnv *env,
        jobject self, jlong handle)
{
    XC_FORWARD(Long, 0, "xmlcore/XsltOutputProperties", "cloneProperties", "(" OBJ "J)J", self, handle)
}

JNIEXPORT void JNICALL Java_com_intel_xml_transform_OutputProperties_setIntProperty(JNIEnv *env,
        jobject self, jlong handle, jint index, jint value)
{
    XC_FORWARD_VOID("xmlcore/XsltOutputProperties", "setIntProperty", "(" OBJ "JII)V", self, handle, index, value)
}

JNIEXPORT void JNICALL Java_com_intel_xml_transform_OutputProperties_setStringProperty(JNIEnv *env,
        jobject self, jlong handle, jint index, jstring value)
{
    XC_FORWARD_VOID("xmlcore/XsltOutputProperties", "setStringProperty", "(" OBJ "JI" STR ")V",
                    self, handle, index, value)
}

/* TemplateParameters */

JNIEXPORT jlong JNICALL Java_com_intel_xml_transform_TemplateParameters_createParameters(JNIEnv *env,
        jobject self, jint size)
{
    XC_FORWARD(Long, 0, "xmlcore/XsltParameters", "createParameters", "(" OBJ "I)J", self, size)
}

JNIEXPORT void JNICALL Java_com_intel_xml_transform_TemplateParameters_addStringParameter(JNIEnv *env,
        jobject self, jlong handle, jstring key, jstring value)
{
    XC_FORWARD_VOID("xmlcore/XsltParameters", "addStringParameter", "(" OBJ "J" STR STR ")V",
                    self, handle, key, value)
}

JNIEXPORT void JNICALL Java_com_intel_xml_transform_TemplateParameters_destroy(JNIEnv *env,
        jobject self, jlong handle)
{
    XC_FORWARD_VOID("xmlcore/XsltParameters", "destroy", "(" OBJ "J)V", self, handle)
}

/* TransformerImpl */

#define CONSUMER "Lcom/intel/xml/util/nio/PrimitiveArrayConsumer;"

JNIEXPORT jint JNICALL Java_com_intel_xml_transform_TransformerImpl_transformPreparsedDocToTextData(JNIEnv *env,
        jobject self, jlong templatesHandle, jlong docHandle, jobject consumer, jbyteArray buffer, jint bufferSize,
        jlong propertiesHandle, jlong paramsHandle, jstring base)
{
    XC_FORWARD(Int, 0, "xmlcore/XsltTransformer", "transformPreparsedDocToTextData",
               "(" OBJ "JJ" CONSUMER "[BIJJ" STR ")I",
               self, templatesHandle, docHandle, consumer, buffer, bufferSize, propertiesHandle, paramsHandle, base)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_transform_TransformerImpl_transformPreparsedDocToUTF16TextData(JNIEnv *env,
        jobject self, jlong templatesHandle, jlong docHandle, jobject consumer, jcharArray buffer, jint bufferSize,
        jlong propertiesHandle, jlong paramsHandle, jstring base)
{
    XC_FORWARD(Int, 0, "xmlcore/XsltTransformer", "transformPreparsedDocToUTF16TextData",
               "(" OBJ "JJ" CONSUMER "[CIJJ" STR ")I",
               self, templatesHandle, docHandle, consumer, buffer, bufferSize, propertiesHandle, paramsHandle, base)
}

JNIEXPORT jint JNICALL Java_com_intel_xml_transform_TransformerImpl_transformPreparsedDocToSAXEvents(JNIEnv *env,
        jobject self, jlong templatesHandle, jlong docHandle, jobject generator, jcharArray buffer, jint bufferSize,
        jlong propertiesHandle, jlong paramsHandle, jboolean generateLexicalEvents, jstring base)
{
    XC_FORWARD(Int, 0, "xmlcore/XsltTransformer", "transformPreparsedDocToSAXEvents",
               "(" OBJ "JJLcom/intel/xml/xes/SAXEventGenerator;[CIJJZ" STR ")I",
               self, templatesHandle, docHandle, generator, buffer, bufferSize, propertiesHandle, paramsHandle,
               generateLexicalEvents, base)
}
