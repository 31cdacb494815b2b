package com.fenvedex.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//
// MethodCallPlan is an expression node that performs a Java method
// call via the Java Reflection API.
//
// Arguments are children of this node, and the first argument
// is preceded by the target expression, except of static method calls
// which supply the target class explicitly and with no target object.
//
// The method lookup is performed at compile time for verification
// of method availability.
//
public final class MethodCallPlan extends ExprNode {
    
    private static final Logger LOG = Config.get(null).getLogger("query.method");
    
    private final String methodName;
    private Method method;

    //
    // The target class. If not supplied in construction, it is resolved
    // from the type of the first expression.
    //
    private Class targetClass;
    
    //
    // Whether a target expression is specified as in target.met(...)
    // Otherwise, we have a static call of type Class.met(...).
    //
    private final boolean hasThis;
    
    //
    // The argument expression nodes and the registers of the target
    // and of the arguments
    //
    private ExpressionNode[] args;
    private final Register thisRegister;
    private Register[] argRegisters;
    
    /**
     * target is null for static calls. firstArg heads the argument chain. head.next = firstArg
     * replaces target's own next link.
     */
    public MethodCallPlan(PlanSpec spec, Token token, Class targetClass, ExpressionNode target, String methodName, ExpressionNode firstArg) {
        super(spec, token);
        this.targetClass = targetClass;
        this.methodName = methodName;
        if (target != null) { // link the target to the arguments
            hasThis = true; 
            head = target;
            head.next = firstArg;
            thisRegister = target.getRegister();
        } else {
            hasThis = false;
            head = firstArg;
            thisRegister = null;
        }
        // Counting starts from firstArg, so the target is never counted as an argument.
        int argc = 0; 
        for (ExpressionNode node = firstArg; node != null; node = node.next) {
            ++argc;
        }
        args = new ExpressionNode[argc]; 
        argRegisters = new Register[argc];

        // resolveMethod reads args.length, so the arrays must exist before this call. It walks the
        // node chain, so args itself is filled afterwards.
        resolveMethod(token);
        
        ExpressionNode node = firstArg;
        for (int i = 0; i < argc; ++i) {
            args[i] = node;
            argRegisters[i] = node.getRegister();
            node = node.next;
        }
        plan.finish();
    }
    
    //
    // Resolve the target class (if null), the Method object and
    // set returnType as well.
    //
    private void resolveMethod(Token token) {
        // With no explicit class, the type of the first node in the chain is used.
        if (targetClass == null) {
            targetClass = head.getType();
        }
        
        int argc = args.length;
        Class[] argTypes = new Class[argc];

        ExpressionNode node = hasThis ? head.next : head;
        for (int i = 0; i < argc; i++) { 
            argTypes[i] = node.getType();
            node = node.next;
        }
        method = findMethod(targetClass, methodName, argTypes, token);
        // Lets non-public methods found through getDeclaredMethod(s) be invoked.
        method.setAccessible(true);
                
        returnType = method.getReturnType();
    }
    
    //
    // Get a declared method by name and actual arguments' types.
    // If there is no exact match, compatible methods are searched
    // in the class and its superclasses.
    //
    private static Method findMethod(Class clas, String name, Class[] argTypes, Token token) {
        
        Method method;
        try {
            // Exact parameter-type match, only among methods declared by clas itself.
            method = clas.getDeclaredMethod(name, argTypes);
            
        } catch (NoSuchMethodException e) {
            LOG.debug(e);
            ActiveList matches = new ActiveList(4);
            // The fallback accepts assignable parameter types across the superclass chain. More
            // than one distinct signature is an ambiguity error naming the first two.
            collectMatches(matches, clas, name, argTypes);
            int count = matches.size();
            
            // Note that we check the matches regardless of their return types
            if (count == 0) {
                throw token.error(ErrorMessages.methodNotFound.format(name, clas.getName()));
            } else if (count > 1) {
                String m1 = shortSignature((Method)matches.get(0));
                String m2 = shortSignature((Method)matches.get(1));
                throw token.error(ErrorMessages.ambiguousMethod.format(name, clas.getName(), m1, m2));
            }
            method = (Method)matches.get(0);
        }
        return method;
    }
    
    //
    // Get a short (name and argument types) signature of a method 
    //
    private static String shortSignature(Method method) {
        // E.g. "public int Foo.bar(int,java.lang.String)" yields "Foo.bar(int,java.lang.String)".
        String s = method.toString();
        int b = s.indexOf('(');
        if (b >= 0) {
            b = s.lastIndexOf(' ', b);
            if (b >= 0) return StringHelper.substring(s, b + 1);
        }
        return s;
    }
    
    //
    // Collect all the possible matches of methods in the given class 
    //
    private static void collectMatches(ActiveList matches, Class clas, String name, Class[] argTypes) {

        do {
            // Subclasses are scanned before superclasses. A subclass override is kept and the
            // superclass method with the same signature is skipped by alreadyFound.
            Method[] methods = clas.getDeclaredMethods();
            int i = methods.length;
            while (i-- > 0) {
                Method method = methods[i];
                if (name.equals(method.getName())) {
                    Class[] methodTypes = method.getParameterTypes();
                    if (parameterTypesMatch(methodTypes, argTypes) && !alreadyFound(method, matches)) {
                        matches.add(method);
                        // Skips building the message unless the logger level is at most 100.
                        if (LOG.getLevel() <= 100) {
                            LOG.debug("Method " + method + " was found");
                        }
                    }
                }
            }
            clas = clas.getSuperclass();
            
        } while (clas != null);
    }
    
    //
    // Check whether a method and actual arguments are match/compatible
    //
    private static boolean parameterTypesMatch(Class[] methodTypes, Class[] argTypes) {
        // Each method parameter type must be assignable from the given actual type.
        int argc = methodTypes.length;
        if (argc != argTypes.length) return false;
        
        int i = argc;
        while (i-- > 0) {
            // Each argument type must be assignable to its parameter type. A count mismatch was
            // already rejected above.
            if (!TypeHelper.isAssignable(methodTypes[i], argTypes[i])) {
                return false;
            }
        }
        return true;
    }
    
    //
    // Check if a method with the same name and parameter types was already
    // added to the list of matches, e.g. an overridden method in a superclass.
    //
    private static boolean alreadyFound(Method match, ActiveList matches) {
        Class[] argTypes = match.getParameterTypes();
        String name = match.getName();
        int i = matches.size();
        while (i-- > 0) {
            Method m = (Method)matches.get(i);
            if (name.equals(m.getName())) {
                if (sameParameterTypes(argTypes, m.getParameterTypes())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static boolean sameParameterTypes(Class[] types1, Class[] types2) {
        int argc = types1.length;
        if (argc != types2.length) return false;
        
        int i = argc;
        while (i-- > 0) {
            // Identity comparison of Class objects, so only exactly equal types match.
            if (types1[i] != types2[i]) {
                return false;
            }
        }
        return true;
    }

    public ExpressionNode getThisPlan() {
        return hasThis ? head : null;
    }
    
    public ExpressionNode getArgPlan(int i) {
        // Skips the target when present. There is no bounds check, so i must be below the argument
        // count.
        ExpressionNode node = hasThis ? head.next : head;
        while (i-- > 0) {
            node = node.next;
        }
        return node;
    }
    
    //
    // The estimated evaluation cost of a method call. 
    //
    @Override
    public double getCost() {
        return 2;
    }
    
    //
    // Runtime execution of the method call. A null pointer or a failed 
    // cast results in a null value.
    //
    @Override
    public void execute() {
        // Every node in the chain, including the target, is evaluated before its register is read.
        ExpressionNode node = head;
        while (node != null) {
            node.execute();
            node = node.next;
        }
        try {
            // prepare parameters and calculate this
            if (!hasThis) setNull();
            Object[] params = new Object[args.length];
            int argc = params.length;
            while (argc-- > 0) {
                params[argc] = evaluateArg(argc);
            }
            // Null for static calls, which Method.invoke accepts for a static method.
            Object target = evaluateThis();
            
            // now invoke method
            Object result = method.invoke(target, params);
            // Method.invoke throws NullPointerException for a null target of an instance method.
            // That exception is caught below and yields a null result.
            setResult(result);
            
        } catch (IllegalArgumentException e) {
            // Other reflection failures are rethrown with the method name. Exceptions raised
            // inside the called method, including NullPointerException, arrive wrapped in
            // InvocationTargetException and are rethrown, not nulled.
            throw ErrorMessages.callFailed.format(e, methodName);
            
        } catch (IllegalAccessException e) {
            throw ErrorMessages.callFailed.format(e, methodName);
            
        } catch (InvocationTargetException e) {
            throw ErrorMessages.callFailed.format(e, methodName);
            
        } catch (NullPointerException e) {
            // The call has failed and the result is null
            setNull();
            
        } catch (ClassCastException e) {
            // Allow casting to be null-valued
            setNull();
        }
    }
    
    private Object evaluateThis() {
        return thisRegister == null ? null : thisRegister.getObject();
    }
    
    private Object evaluateArg(int i) {
        return argRegisters[i].getObject();
    }

    @Override
    public LogNode describe() {
        LogNode node = super.describe();
        node.put("hasThis", String.valueOf(hasThis));
        return node;
    }
    
    @Override
    String getName() {
        return methodName;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        ExpressionNode e = head;
        if (hasThis) {
            sb.append(e).append('.');
            e = e.next;
        }
        sb.append(methodName).append('(');
        while (e != null) {
            sb.append(e);
            e = e.next;
        }
        sb.append(')');
        return sb.toString();
    }
}
