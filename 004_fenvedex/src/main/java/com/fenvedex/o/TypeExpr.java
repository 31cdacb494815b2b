package com.fenvedex.o;

/**
 * Base of the expression nodes for class literals, type-id checks, instanceof and casts.
 */
public abstract class TypeExpr extends PTN {

    /**
     * Creates an expression that evaluates to the class of the argument value.
     *
     * @param theToken The 'token' holding this expression tree.
     * @param expr The argument.
     */
    public static ExpressionNode createClassLiteral(Token theToken, ExpressionNode expr) {
        return new ClassLiteralExpr(theToken, expr);
    }

    /**
     * Creates a type id check.
     *
     * @param theToken The 'token' that holds this expression.
     * @param operator The operator to be applied
     * @param left The left operand.
     * @param right The right operand, which must hold a type value.
     */
    public static ExpressionNode createTypeCheck(Token theToken, int operator, ExpressionNode left, ExpressionNode right) {
        // The right operand must already hold a TYV. Its id is fixed into the node when it is
        // built.
        final Value rightVal = right.getRegister().getValue();
        if(!(rightVal instanceof TYV)) {
            throw theToken.error(ErrorMessages.INVALID_TYPE_OPERATION.create(theToken.getText()));
        }

        final int typeId = ((TYV)rightVal).getTypeId();

        // Operators 21 and 22 build a same-type check, and 23 and 24 its negation. Any other
        // operator is rejected.
        switch(operator) {
            case 21:
            case 22:
                return new TypeCheckExpr(theToken, left, typeId, true);
            case 23:
            case 24:
                return new TypeCheckExpr(theToken, left, typeId, false);
            default:
                throw theToken.error(ErrorMessages.INVALID_TYPE_OPERATION.create(theToken.getText()));
        }
    }

    /**
     * Creates an 'instanceof' check.
     *
     * @param theToken The 'token' that holds this expression.
     * @param expr The checked expression.
     * @param type The target type.
     */
    public static ExpressionNode createInstanceOf(Token theToken, ExpressionNode expr, Class type) {
        return new InstanceOfExpr(theToken, expr, type);
    }

    /**
     * Creates a cast expression.
     *
     * @param theToken The 'token' that holds this expression.
     * @param expr The cast expression.
     * @param type The target type.
     */
    public static ExpressionNode createCast(Token theToken, ExpressionNode expr, Class type) {
        return new CastExpr(theToken, expr, type);
    }

    /* constructor */
    TypeExpr(Token theToken, ExpressionNode expr) {
        super(theToken, expr);
    }

    /**
     * Evaluates to the class of the argument value.
     */
    static final class ClassLiteralExpr extends TypeExpr {

        public ClassLiteralExpr(Token theToken, ExpressionNode expr) {
            super(theToken, expr);

            // The result is always a Class: the value class of the argument.
            super.resultType = Class.class;
        }

        @Override
        protected void evaluate(Register arg) {
            setResult(arg.getValue().getValueClass());
        }

        /*
         * Structural information for cache-specific matching tools.
         */
        @Override
        public LogNode toLogNode() {
            return super.toLogNode();
        }

        @Override String getOperatorName() {
            return "type";
        }
    } // ClassLiteralExpr


    /**
     * Compares the type id of the argument value with a target type id.
     */
    public static final class TypeCheckExpr extends TypeExpr {

        /** The type id to compare with. */
        private int targetTypeId;
        /** The evaluation mode: true if the same type is required. */
        private boolean sameType;

        /** Constructor */
        public TypeCheckExpr(Token theToken, ExpressionNode expr, int typeId, boolean sameType) {
            super(theToken, expr);
            expr.setNext(null); // detaching the operand

            this.targetTypeId = typeId;
            this.sameType = sameType;
            super.resultType = Boolean.TYPE;
        }

        /**
         * In the same-type mode keeps only the target type id in the map,
         * otherwise removes the target type id from it.
         */
        public void storeResult(IntObjectMap results) {
            // With ids {3, 5, 7}: same-type target 5 leaves {5}, same-type target 9 leaves {}, and
            // negated target 5 leaves {3, 7}.
            if(sameType) {
                boolean hadTarget = results.get(targetTypeId)!=null;
                results.clear();
                if(hadTarget) {
                    results.put(targetTypeId, Boolean.TRUE);
                }
            } else {
                results.remove(targetTypeId);
            }
        }

        /**
         * Adds the target type id in the same-type mode.
         *
         * @return true if the id was added.
         */
        public boolean collectTypeIds(IntArrayList results) {
            // Only the same-type mode narrows to a single id. The negated mode adds nothing and
            // reports false.
            if(! sameType) {
                return false;
            }
            results.add(targetTypeId);
            return true;
        }

        /**
         * Evaluates the type check on the argument value.
         *
         * @param arg The register holding the argument value.
         */
        @Override
        protected void evaluate(Register arg) {
            final Value val = arg.getValue();
            // A non-type value yields null rather than false, in either mode.
            if(val instanceof TYV) {
                boolean isSameType = ((TYV)val).getTypeId()==targetTypeId;
                // Equal ids give true in same-type mode. In the negated mode true means the ids
                // differ.
                setBooleanResult(sameType == isSameType);
            } else {
                setNullResult();
            }
        }

        /*
         * Structural information for cache-specific matching tools.
         */
        @Override
        public LogNode toLogNode() {
            LogNode result = super.toLogNode();
            result.set("targetTypeId", targetTypeId);
            result.set("checkMode", sameType);
            return result;
        }

        @Override
        String getOperatorName() {
            return "typeCheck";
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(64);
            // Prints "!" for the same-type mode and "~" otherwise; operand x with id 5 gives
            // "x!5".
            sb.append(operand).append(sameType?"!":"~").append(targetTypeId);
            return sb.toString();
        }
    } // end class.


    /**
     * An instance-of expression.
     */
    static final class InstanceOfExpr extends TypeExpr {

        /** The class that represents the type we need */
        private Class targetClass;

        /** Constructor */
        InstanceOfExpr(Token theToken, ExpressionNode expr, Class type) {
            super(theToken, expr);

            this.targetClass = type;
            super.resultType = Boolean.TYPE;
            // Checked when the node is built, against the operand's static type.
            if( ! TYH.isCastable(expr.getType(), type)) {
                throw theToken.error(ErrorMessages.INVALID_TYPE_OPERATION.create("instanceof"));
            }
        }

        /**
         * Checks whether the argument object is an instance of the target class.
         */
        @Override
        protected void evaluate(Register arg) {
            // Class.isInstance returns false for null, so a null object yields false.
            setBooleanResult(targetClass.isInstance(arg.getObject()));
        }

        /*
         * Structural information for cache-specific matching tools.
         */
        @Override
        public LogNode toLogNode() {
            LogNode result = super.toLogNode();
            result.set("target-type", targetClass.getName());
            return result;
        }

        @Override
        String getOperatorName() {
            return "instanceof";
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(64);
            sb.append('(').append(operand).append(')');
            sb.append(" instanceof ").append(targetClass.getName()).append(')');
            return sb.toString();
        }
    } // end of inner class InstanceOfExpr.


    /**
     * A dynamic cast expression.
     */
    static final class CastExpr extends TypeExpr {

        private final int castTypeId;

        /** Constructor */
        CastExpr(Token theToken, ExpressionNode expr, Class type) {
            super(theToken, expr);

            super.resultType = type;
            // The register is typed with the manager's type of the target class.
            register.setType(query.getTypeManager().getTypeOf(type));
            this.castTypeId = ValueTypes.typeCode(type);

            // A statically impossible cast fails when the node is built, reporting both class
            // names.
            if( ! TYH.isCastable(expr.getType(), type)) {
                throw theToken.error(ErrorMessages.INVALID_CAST.create(expr.getType().getName(), type.getName()));
            }
        }

        /**
         * Converts the argument value to the target type if the argument object is compatible,
         * otherwise the result is null.
         */
        @Override
        protected void evaluate(Register arg) {
            // A null or incompatible runtime object yields null instead of an error.
            if (arg.getObject() != null && TYH.isCastable(arg.getObject().getClass(), resultType)) {
                final Value val = arg.getValue();
                // Numeric and boolean target codes convert the value to the matching value object.
                // Other codes pass the argument through unchanged.
                switch (castTypeId) {
                    case -21:
                        setResult(DecimalValue.fromBigDecimal(val.toBigDecimal()));
                        break;
                    case -19:
                        setResult(DoubleValue.valueOf(val.toDouble()));
                        break;
                    case -18:
                        setResult(FloatValue.valueOf(val.toFloat()));
                        break;
                    case -16:
                        setResult(BigIntegerValue.valueOf(val.toBigInteger()));
                        break;
                    case -13:
                        setResult(LongValue.valueOf(val.toLong()));
                        break;
                    case -11:
                        setResult(IntValue.valueOf(val.toInt()));
                        break;
                    case -9:
                        setResult(ShortValue.valueOf(val.toInt()));
                        break;
                    case -6:
                        setResult(CharValue.valueOf(val.toInt()));
                        break;
                    case -5:
                        setResult(ByteValue.valueOf(val.toInt()));
                        break;
                    case -2:
                        setResult(BooleanLiteral.valueOf(val.toBoolean()));
                        break;
                    default:
                        copyResult(arg);
                        break;
                }
            } else {
                setNullResult();
            }
        }

        @Override
        String getOperatorName() {
            return "casting";
        }
    }
} // end of class TypeExpr.
