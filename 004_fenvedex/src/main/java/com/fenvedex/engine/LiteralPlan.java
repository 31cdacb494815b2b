/*
 * Holds a constant in its register so the expression evaluator can read it, filled from a raw
 * object, a TypeValue or a ready register. The recorded literalType is what getType returns and
 * picks how toString renders the literal; markAsChar can later retype a one-character string as
 * char.
 */
package com.fenvedex.engine;

import java.util.Date;

//
// A literal term is denoted by a leaf node that delivers a constant
// value to the expression evaluator.
//
public final class LiteralPlan extends QueryNode {
    
    //
    // The type of the literal.
    //
    private Class literalType;
    
    public LiteralPlan(PlanSpec spec, Token token, Object value, Class clas) {
        super(spec, new Register(spec, null), token);
        register.setObject(value);
        // Strings get quoted in the register text, so "ab" shows as 'ab'; a null value gives
        // "null".
        register.setText(value instanceof String ? "\'" + value + "\'" : String.valueOf(value));
        literalType = clas;
        // With a null class the register's type code is left unchanged.
        if (clas != null) register.setTypeCode(spec.getTypeManager().getTypeOf(clas));
    }

    public LiteralPlan(PlanSpec spec, Token token, TypeValue value) {
        super(spec, new Register(spec, String.valueOf(value)), token);
        register.setValue(value);
        // Class.class marks a type literal, which toString prints from the register's value.
        literalType = Class.class;
    }
    
    public LiteralPlan(PlanSpec spec, Token token, Register reg, Class clas) {
        super(spec, reg, token);
        literalType = clas;
    }

    @Override
    public void reset() {
        super.reset();
        extension = BitMask.EMPTY;
    }
    
    //
    // Convert a single character string literal into a char literal.
    //
    public void markAsChar() {
        Object value = register.getObject();
        if (value instanceof String) {
            String s = (String)value;
            if (s.length() == 1) {
                // Only a string of exactly one character is converted; e.g. "x" becomes the long
                // value 120.
                literalType = char.class;
                register.setValue(LongValue.of(s.charAt(0)));
            }
        }
    }
    
    @Override
    public final Class getType() {
        return literalType;
    }
    
    // Nothing to release
    @Override
    public void close() {
    }

    @Override
    String getName() {
        return "literal";
    }
    
    @Override
    public String toString() {
        if (literalType == Class.class) {
            return register.getValue().toString();
        }
        // Date literals print as "current-" plus the class name, e.g. current-java.util.Date, not
        // their value.
        if (literalType != null && Date.class.isAssignableFrom(literalType)) {
            return "current-" + literalType.getName();
        }
        if (literalType == Variable.class) {
            return token.getName();
        }
        String s = String.valueOf(register.getObject());
        if (literalType == String.class) {
            s = '\'' + s + '\'';
        }
        return s;
    }
}
