/* Stand-in for the absent native core: com.intel.xml.XMLToolkit. */
#include "xmlcore.h"

JNIEXPORT void JNICALL Java_com_intel_xml_XMLToolkit_initNapa(JNIEnv *env, jclass cls)
{
    XC_FORWARD_VOID("xmlcore/Toolkit", "initNapa", "(Ljava/lang/Class;)V", cls)
}
