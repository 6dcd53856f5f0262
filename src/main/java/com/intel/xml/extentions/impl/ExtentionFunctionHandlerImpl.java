/*
 * Resolves an extension call to a Java class and then constructs an object or invokes a method on
 * it through reflection. The class name and method name are merged into one dotted path. Any
 * prefix up to the last slash is dropped, and the path is split at the last dot. With no class
 * part, the target class is the runtime class of the first argument. MethodMatcher picks the best
 * public constructor or method for the arguments and converts them. Checked reflection failures
 * and exceptions thrown by the called code are rethrown as TransformerException.
 */
package com.intel.xml.extentions.impl;

import com.intel.xml.extentions.ExtentionFunctionHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.xml.transform.TransformerException;

public class ExtentionFunctionHandlerImpl implements ExtentionFunctionHandler {

    public Object invoke(String className, String methodName, Object[] params)
            throws TransformerException {
        // For example, class name "ns/java.lang.Math" and method "max" become
        // "ns/java.lang.Math.max", then "java.lang.Math.max" once everything up to the last slash
        // is removed.
        if (className != null && className.length() != 0) {
            methodName = className + '.' + methodName;
            int pos = methodName.lastIndexOf("/");
            if (pos != -1) {
                methodName = methodName.substring(pos + 1);
            }
        }
        
        int pos = methodName.lastIndexOf('.');
        // A dot at the very start or end would leave an empty class name or an empty function
        // name, so ".max" and "java.lang.Math." are both rejected.
        if (pos == 0 || pos == methodName.length() - 1) {
            throw new TransformerException("Invalid extension function call: "
                    + methodName);
        }
        String funcName;
        if (pos != -1) {
            className = methodName.substring(0, pos);
            funcName = methodName.substring(pos + 1);
        } else {
            className = "";
            funcName = methodName;
        }

        Class targetClass;
        if (className.length() == 0) {
            // With no class part, the target class comes from the first argument, so at least one
            // argument is required.
            if (params.length == 0) {
                throw new TransformerException("Could not resolve the function: " 
                        + methodName);
            }
            targetClass = params[0].getClass();
        } else {
            try {
                // The context class loader is tried first, then the loader that loaded
                // XalanJavaNamespaceHandler, and Class.forName only if both are null.
                ClassLoader theClassLoader = Thread.currentThread()
                        .getContextClassLoader();
                if (null == theClassLoader) {
                    theClassLoader = XalanJavaNamespaceHandler.class.getClassLoader();
                }
                if (null != theClassLoader) {
                    targetClass = theClassLoader.loadClass(className);
                } else {
                    targetClass = java.lang.Class.forName(className);
                }
            } catch (ClassNotFoundException ex) {
                throw new TransformerException(ex);
            }
        }
        // The function name "new" means construction: it calls the best-scoring public constructor
        // whose arity equals the full argument count.
        if (funcName.equals("new")) {
            Constructor constr = MethodMatcher.findConstructor(targetClass,
                    params);
            try {
                if (null != constr) {
                    Object[] convertedParams = MethodMatcher.convertParameters(params,
                            constr.getParameterTypes());
                    return constr.newInstance(convertedParams);
                } else {
                    throw new TransformerException(
                            "Could not find a constructor with arguments that match the specified arguments.");
                }
            } catch (InvocationTargetException e) {
                // The exception thrown inside the constructor is unwrapped, so the
                // TransformerException carries the real cause and not the reflection wrapper.
                throw new TransformerException(e.getTargetException());
            } catch (IllegalArgumentException e) {
                throw new TransformerException(e);
            } catch (InstantiationException e) {
                throw new TransformerException(e);
            } catch (IllegalAccessException e) {
                throw new TransformerException(e);
            }

        } else {
            Method invokedMethod = null;
            Object[] methodArgs = null;
            Object instance = null;
            // A first argument that is already an instance of the target class becomes the
            // receiver, and the remaining arguments are matched against the method's parameters.
            if ((params.length > 0) && targetClass.isInstance(params[0])) {
                instance = params[0];
                methodArgs = new Object[params.length - 1];
                System.arraycopy(params, 1, methodArgs, 0, methodArgs.length);
            } else {
                methodArgs = params;
            }
            invokedMethod = MethodMatcher.findMethod(targetClass, funcName,
                    methodArgs);
            // If no method fits the shortened list, matching is retried with every argument, while
            // the first argument is still kept as the receiver.
            if (null == invokedMethod && instance != null) {
                invokedMethod = MethodMatcher.findMethod(targetClass,
                        funcName, params);
                methodArgs = params;
            }

            if (null != invokedMethod) {
                // Without a receiver, the call is only possible for a static method, so a matching
                // instance method is rejected here.
                if (instance == null
                        && !Modifier.isStatic(invokedMethod.getModifiers())) {
                    throw new TransformerException(
                            "Could not find the static method: " + methodName);
                }
            } else {
                // invokedMethod == null
                throw new TransformerException(
                        "Could not find a method with arguments that match the specified arguments: "
                                + methodName);
            }

            try {
                // The arguments are converted to the chosen method's declared parameter types
                // before the call, because reflection does not perform the numeric or node
                // conversions done by TypeConverter.
                Object[] convertedParams = MethodMatcher.convertParameters(methodArgs,
                        invokedMethod.getParameterTypes());
                return invokedMethod.invoke(instance, convertedParams);
            } catch (InvocationTargetException e) {
                throw new TransformerException(e.getTargetException());
            } catch (IllegalArgumentException e) {
                throw new TransformerException(e);
            } catch (IllegalAccessException e) {
                throw new TransformerException(e);
            }

        }
    }
}
