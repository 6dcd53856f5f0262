/*
 * Chooses the public constructor or method that best fits a set of argument values, and converts
 * the arguments to the chosen parameter types. Each argument is first given a score table based on
 * its runtime kind: node, node list, node iterator, number, boolean, string or other object. Each
 * candidate with the right arity is then scored by multiplying, for each parameter, the first
 * table value whose class the parameter type accepts. A score of 1 means no match. The highest
 * score wins, and ties keep the earlier candidate.
 */
package com.intel.xml.extentions.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

public class MethodMatcher {


    /**
     * Scores for a Node argument: a Node parameter scores highest, then NodeList and NodeIterator
     * (which TypeConverter can build from a node), then String, numbers and booleans. Rows are
     * scanned in order, so an Object parameter always takes the first row.
     */
    private final static Object[][] NODE_SCORE_TABLE = {
            { Object.class, new Integer(5) }, { Node.class, new Integer(29), },
            { NodeList.class, new Integer(23) },
            { NodeIterator.class, new Integer(23) },
            { String.class, new Integer(7) }, { double.class, new Integer(3) },
            { Double.class, new Integer(3) }, { float.class, new Integer(3) },
            { Float.class, new Integer(3) }, { long.class, new Integer(3) },
            { Long.class, new Integer(3) }, { int.class, new Integer(3) },
            { Integer.class, new Integer(3) }, { short.class, new Integer(3) },
            { Short.class, new Integer(3) }, { char.class, new Integer(3) },
            { Character.class, new Integer(3) },
            { byte.class, new Integer(3) }, { Byte.class, new Integer(3) },
            { boolean.class, new Integer(2) },
            { Boolean.class, new Integer(2) },

    };

    private final static Object[][] NODE_LIST_SCORE_TABLE = {
            { Object.class, new Integer(5) },
            { NodeList.class, new Integer(29), },
            { Node.class, new Integer(23) },
            { NodeIterator.class, new Integer(23) },
            { String.class, new Integer(7) }, { double.class, new Integer(3) },
            { Double.class, new Integer(3) }, { float.class, new Integer(3) },
            { Float.class, new Integer(3) }, { long.class, new Integer(3) },
            { Long.class, new Integer(3) }, { int.class, new Integer(3) },
            { Integer.class, new Integer(3) },
            { short.class, new Integer(3) }, { Short.class, new Integer(3) },
            { char.class, new Integer(3) },
            { Character.class, new Integer(3) },
            { byte.class, new Integer(3) }, { Byte.class, new Integer(3) },
            { boolean.class, new Integer(2) },
            { Boolean.class, new Integer(2) }, };

    private final static Object[][] NODE_ITERATOR_SCORE_TABLE = {
            { Object.class, new Integer(5) },
            { NodeIterator.class, new Integer(29), },
            { Node.class, new Integer(23) },
            { NodeList.class, new Integer(23) },
            { String.class, new Integer(7) }, { double.class, new Integer(3) },
            { Double.class, new Integer(3) }, { float.class, new Integer(3) },
            { Float.class, new Integer(3) }, { long.class, new Integer(3) },
            { Long.class, new Integer(3) }, { int.class, new Integer(3) },
            { Integer.class, new Integer(3) }, { short.class, new Integer(3) },
            { Short.class, new Integer(3) }, { char.class, new Integer(3) },
            { Character.class, new Integer(3) },
            { byte.class, new Integer(3) }, { Byte.class, new Integer(3) },
            { boolean.class, new Integer(2) },
            { Boolean.class, new Integer(2) }, };

    /**
     * Scores for a Number argument: double is preferred, and the score falls with the width of the
     * type down through float, long, int, short, char and byte, then boolean, String and finally
     * Object.
     */
    private final static Object[][] NUMBER_SCORE_TABLE = {
            { Object.class, new Integer(2) },{ double.class, new Integer(29) },
            { Double.class, new Integer(29) }, { float.class, new Integer(23) },
            { Float.class, new Integer(23) }, { long.class, new Integer(19) },
            { Long.class, new Integer(19) }, { int.class, new Integer(17) },
            { Integer.class, new Integer(17) }, { short.class, new Integer(13) },
            { Short.class, new Integer(13) }, { char.class, new Integer(11) },
            { Character.class, new Integer(11) }, { byte.class, new Integer(7) },
            { Byte.class, new Integer(7) }, { boolean.class, new Integer(5) },
            { Boolean.class, new Integer(5) }, { String.class, new Integer(3) }, };

    /**
     * Scores for a Boolean argument: only boolean, Boolean, String and Object parameters match, so
     * a Boolean argument never selects a numeric parameter.
     */
    private final static Object[][] BOOLEAN_SCORE_TABLE = {
            { Object.class, new Integer(3) },
            { boolean.class, new Integer(29) },
            { Boolean.class, new Integer(23) }, { String.class, new Integer(2) }, };

    /**
     * Scores for a String argument: String is best, and Object comes next because the string is
     * passed through as is. char ranks above the numeric types, which would require parsing.
     */
    private final static Object[][] STRING_SCORE_TABLE = {
            { Object.class, new Integer(23) },
            { String.class, new Integer(29) },
            { char.class, new Integer(19) },
            { Character.class, new Integer(19) },
            { double.class, new Integer(3) }, { Double.class, new Integer(3) },
            { float.class, new Integer(3) }, { Float.class, new Integer(3) },
            { long.class, new Integer(3) }, { Long.class, new Integer(3) },
            { int.class, new Integer(3) }, { Integer.class, new Integer(3) },
            { short.class, new Integer(3) }, { Short.class, new Integer(3) },
            { byte.class, new Integer(3) }, { Byte.class, new Integer(3) },
            { boolean.class, new Integer(2) },
            { Boolean.class, new Integer(2) },};

    /**
     * Scores for an argument of any other class. These rows apply only when the parameter type
     * does not already accept the argument's own class, because that case is scored 29 in
     * countFunctionScore.
     */
    private final static Object[][] OBJECT_SCORE_TABLE = {
            { Object.class, new Integer(23) }, { double.class, new Integer(19) },
            { Double.class, new Integer(19) }, { float.class, new Integer(17) },
            { Float.class, new Integer(17) }, { long.class, new Integer(13) },
            { Long.class, new Integer(13) }, { int.class, new Integer(11) },
            { Integer.class, new Integer(11) }, { short.class, new Integer(7) },
            { Short.class, new Integer(7) }, { char.class, new Integer(5) },
            { Character.class, new Integer(5) }, { byte.class, new Integer(3) },
            { Byte.class, new Integer(3) }, { String.class, new Integer(2) }, };

    /**
     * The top score in every table, also given to a null argument with a reference parameter and
     * to an exact-class match for a general object.
     */
    private final static int OBJECT_MAX_SCORE = 29;

    /**
     * Computes the product of the per-parameter scores plus one for each primitive parameter that
     * matched. The added count breaks ties in favour of primitives: a Double argument scores 30
     * against (double) and 29 against (Double). Example: arguments (Double, String) score
     * 17*29+1=494 against (int, String) but 29*23+1=668 against (double, Object). A return of 1
     * means the candidate is rejected.
     */
    private static int countFunctionScore(Object[] inParams,
            Class[] funcParamTypes, Object[] scoreTables) {
        int score = 1;
        int extraScore = 0;
        int n = inParams.length;
        for (int i = 0; i < n; i++) {
            Object[][] scoreTable = (Object[][]) scoreTables[i];
            Object inParam = inParams[i];
            int previousScore = score;
            if (inParam == null) {
                // Null cannot be passed to a primitive parameter, so the whole candidate is
                // rejected.
                if (funcParamTypes[i].isPrimitive()) {
                    return 1;
                }
                score *= OBJECT_MAX_SCORE;
            } else {
                Class paramClass = inParam.getClass();
                // For an ordinary object, a typed parameter that accepts the argument's class, or
                // an Object parameter when the argument is exactly an Object, gets the top score.
                // This ranks them above the Object row's 23.
                if ((scoreTable == OBJECT_SCORE_TABLE)
                        && (((funcParamTypes[i] != Object.class) &&
                             funcParamTypes[i].isAssignableFrom(paramClass))
                        || (funcParamTypes[i] == Object.class && paramClass == Object.class))) {
                    score *= OBJECT_MAX_SCORE;
                } else {
                    // Only the first row whose class the parameter type accepts counts. An Object
                    // parameter therefore always matches the leading Object row.
                    for (int j = 0; j < scoreTable.length; j++) {
                        if (funcParamTypes[i]
                                .isAssignableFrom(((Class) scoreTable[j][0]))) {
                            score *= ((Integer) scoreTable[j][1]).intValue();
                            if (funcParamTypes[i].isPrimitive()) {
                                extraScore++;
                            }
                            break;
                        }
                    }
                }
                // No row matched this parameter, so the argument cannot be converted to it and the
                // candidate is rejected.
                if (previousScore == score) {
                    return 1;
                }
            }
        }
        return score + extraScore;
    }

    /**
     * Gives a null argument a null table, which countFunctionScore never reads. Node is tested
     * before NodeIterator and NodeList, so an object implementing several of these interfaces is
     * scored as a Node.
     */
    private static Object[] getScoreTables(Object[] inParams) {
        int n = inParams == null ? 0 : inParams.length;
        Object[] tables = new Object[n];
        for (int i = 0; i < n; i++) {
            Object inParam = inParams[i];
            if (inParam == null) {
                tables[i] = null;
            } else if (Node.class.isInstance(inParam)) {
                tables[i] = NODE_SCORE_TABLE;
            } else if (NodeIterator.class.isInstance(inParam)) {
                tables[i] = NODE_ITERATOR_SCORE_TABLE;
            } else if (NodeList.class.isInstance(inParam)) {
                tables[i] = NODE_LIST_SCORE_TABLE;
            } else if (Number.class.isInstance(inParam)) {
                tables[i] = NUMBER_SCORE_TABLE;
            } else if (Boolean.class.isInstance(inParam)) {
                tables[i] = BOOLEAN_SCORE_TABLE;
            } else if (String.class.isInstance(inParam)) {
                tables[i] = STRING_SCORE_TABLE;
            } else {
                tables[i] = OBJECT_SCORE_TABLE;
            }
        }
        return tables;
    }

    /**
     * Only public constructors are considered. A constructor with no parameters is returned at
     * once when there are no arguments. The result is null when no candidate scores above 1.
     */
    public static Constructor findConstructor(Class objectClass,
            Object[] inParams) {
        int inParamsCount = (inParams == null) ? 0 : inParams.length;
        Constructor[] allconstructors = objectClass.getConstructors();
        Constructor bestMatchConstructor = null;
        int constructorScore = 1;
        Object[] scoreTables = getScoreTables(inParams);

        for (int i = 0; i < allconstructors.length; i++) {
            Constructor c = allconstructors[i];
            Class[] constructorParamTypes = c.getParameterTypes();
            int paramsCount = constructorParamTypes.length;
            if (paramsCount == inParamsCount) {
                if (inParamsCount == 0) {
                    return c;
                }
                int score = countFunctionScore(inParams, constructorParamTypes,
                        scoreTables);
                // A strict comparison, so with equal scores the constructor found earlier in the
                // getConstructors order is kept.
                if (score > constructorScore) {
                    constructorScore = score;
                    bestMatchConstructor = c;
                }
            }
        }
        return bestMatchConstructor;
    }

    /**
     * Expects formalTypes to have at least as many entries as args, which the arity check in
     * findConstructor and findMethod guarantees for the member they return.
     */
    public static Object[] convertParameters(Object[] args,
            Class[] formalTypes) {
        Object[] res = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            res[i] = TypeConverter.convert(args[i], formalTypes[i]);
        }

        return res;
    }

    /**
     * Considers every public method of the class, inherited ones included, with the given name and
     * the same parameter count as the arguments. It scores them like findConstructor and returns
     * null when none matches.
     */
    public static Method findMethod(Class objectClass, String methodName,
            Object[] inParams) {
        Method[] allmethods = objectClass.getMethods();
        int inParamsCount = (inParams == null) ? 0 : inParams.length;
        Method bestMatchMethod = null;
        int methodScore = 1;
        Object[] scoreTables = getScoreTables(inParams);

        for (int i = 0; i < allmethods.length; i++) {
            Method m = allmethods[i];
            if (m.getName().equals(methodName)) {
                Class[] methodParamsType = m.getParameterTypes();
                int paramsCount = methodParamsType.length;
                if (paramsCount == inParamsCount) {
                    if (inParamsCount == 0) {
                        return m;
                    }
                    int score = countFunctionScore(inParams, methodParamsType,
                            scoreTables);
                    if (score > methodScore) {
                        methodScore = score;
                        bestMatchMethod = m;
                    }
                }
            }
        }
        return bestMatchMethod;
    }
}
