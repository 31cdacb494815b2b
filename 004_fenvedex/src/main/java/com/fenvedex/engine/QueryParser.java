/*
 * Parses without recursion: a stack of ints stands in for the call stack of a precedence parser.
 * Non-negative entries are action codes dispatched by handleAction. A negative entry is the
 * complement of a token position; parse attaches the current result to that token as an operand
 * and climbs to the root. emitFollow pushes an action together with a fixed chain of the actions
 * after it, so the last-pushed one runs first and an operand is parsed before the operator levels
 * that wrap it. Handlers share current, position and result with the TokenParser base.
 */
package com.fenvedex.engine;

/**
 * Builds a token tree for a query by processing a stack of parser actions.
 */
public final class QueryParser extends TokenParser {

    private final IntArrayList pendingActions; /* stack of pending actions; negative entries refer to token positions */
    private Token result; /* root of the token tree built so far */

    public QueryParser(final Config config, final TokenSource source, final int dbg) {
        super(config, source, dbg);
        pendingActions = new IntArrayList(16);
    }

    public Token parse() {
        result = null;
        pendingActions.clear();
        // Pushes actions 1 to 5, so action 5 runs first and the outermost keyword check, action 1,
        // runs last.
        emitFollow(1);
        while (!pendingActions.isEmpty()) {
            final int action = popAction();
            if (action<0) {
                // ~action recovers the position saved by emitSkip. For example, position 3 is
                // stored as -4 and indexes tokens[3].
                final Token op = tokens[~action];
                op.addOperand(result);
                result = op;
                // Climbing parent links keeps result at the root even when op already hangs under
                // another token.
                while (result.getParent() != null) {
                    /* get root. */
                    result = result.getParent();
                }
            }
            else if (current != null || isOptionalToken(action)) {
                handleAction(action);
            }
        }
        return result;
    }

    /* Actions that are also processed after the last token. */
    private boolean isOptionalToken(int action) {
        // These handlers still run after the last token. 13 and 14 call checkNotEnd, and 8, 16 and
        // 19 call require. 5 schedules the chain ending in 13. 18 pops its own skip entry, which
        // must leave the stack even at the end.
        switch (action) {
            case 5:
            case 8:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
                return true;
            default:
                return false;
        }
    }

    private void handleAction(int action) {
        switch (action) {
            case 1: {
                // Actions 1 to 4 each match one keyword type. The right operand is parsed by the
                // chain from the next action on, and the repeat argument re-checks the same
                // keyword afterwards. So a run a K b K c folds into K(K(a,b),c).
                matchClause(128, 2, -1, 1);
                break;
            }
            case 2: {
                matchClause(73, 3, -1, 2);
                break;
            }
            case 3: {
                matchClause(42, 4, -1, 3);
                break;
            }
            case 4: {
                matchClause(44, 5, -1, 4);
                break;
            }
            case 5: {
                skipModifiers();
                break;
            }
            case 6: {
                // Runs only on one of four token types. Passing tokenType -1 to matchClause then
                // accepts the current token without a further test.
                if (!isCurrent(22) && !isCurrent(24) && !isCurrent(21) &&
                    !isCurrent(23)) break;
                matchClause(-1, 7, -1, 6);
                break;
            }
            case 7: {
                // Token types not listed schedule nothing. A follow of -1 reaches emitFollow's
                // default and parses only a bare operand on the right. A follow of 10 also admits
                // postfix and the levels 11 and 12. The third argument, 9 or 8, runs after the
                // right operand and before that operand is attached.
                switch (current.getType()) {
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 31:
                    case 119:
                    case 170:
                        matchClause(-1,-1,-1,7);
                        break;
                    case 29:
                    case 115:
                        matchClause(-1,10,9,7);
                        break;
                    case 32:
                    case 78:
                        matchClause(-1,10,8,7);
                        break;
                }
                break;
            }
            case 8: {
                require(73);
                // Both -1 arguments turn the current token into an operator over result with one
                // further operand on the right, and no repeat.
                matchClause(-1,10,-1,-1);
                break;
            }
            case 9: {
                // A type-99 token becomes an operator over the current result and one bare
                // operand; any other token leaves the stack unchanged.
                if (isCurrent(99)) {
                    matchClause(-1,-1,-1,-1);
                }
                break;
            }
            case 10: {
                appendOperator();
                break;
            }
            case 11: {
                if (!isCurrent(55) && !isCurrent(56)) break;
                matchClause(-1, 12, -1, 11);
                break;
            }
            case 12: {
                if (!isCurrent(51) && !isCurrent(52) && !isCurrent(121)) break;
                matchClause(-1, 13, -1, 12);
                break;
            }
            case 13: {
                parseOperand();
                break;
            }
            case 14: {
                parseIdentifier();
                break;
            }
            case 15: {
                parseArguments();
                break;
            }
            case 16: {
                require(15);
                result.addOperand(advance());
                break;
            }
            case 17: {
                parseOperator();
                break;
            }
            case 18: {
                parseSeparator();
                break;
            }
            case 19: {
                require(15);
                result = advance();
                break;
            }
            default: {
                InternalException.check(action==20);
                parseContinuation();
                break;
            }
        }
    }

    private void skipModifiers() {
        // Each type-123 token whose text is not "!" gets a skip entry, so it later takes the
        // expression that follows as its operand. A "!" token stops the loop.
        while (isCurrent(123) && !"!".equals(current.getText())) {
            emitSkip();
            advance();
        }
        emitFollow(6);
    }

    /* Matches an optional keyword (tokenType < 0 matches always) and
     * schedules the actions that follow it. */
    private void matchClause(int tokenType, int followAction, int nextAction, int repeatAction) {
        // Push order is repeatAction, the token's own position, nextAction, then the follow chain.
        // Popping runs them in reverse, so the follow chain completes before this token takes its
        // final operand.
        if (tokenType >= 0 && !isCurrent(tokenType)) return;
        if (repeatAction >= 0) emit(repeatAction);
        emitSkip();
        if (nextAction>=0) emit(nextAction);
        emitFollow(followAction);
        current.addOperand(result);
        advance();
    }

    /* after expression. */
    private void appendOperator() {
        // Checked once per action 10, so a postfix token takes result as its only operand and
        // becomes the new result. A second postfix token in a row is not consumed here.
        if (current.isPostfix()) {
            current.addOperand(result);
            result = advance();
        }
    }

    private void parseOperand() {
        checkNotEnd();
        // Each prefix gets a skip entry under the actions pushed below. So trailing argument and
        // operator actions finish before the prefixes take their operands, the last prefix first.
        for (;current.isPrefix();) {
            emitSkip();
            advance();
        }
        switch (current.getType()) {
            // Pushing 15 and then 17 means 17 pops first: it checks for a type-14 group, and then
            // 15 checks for type-6 continuations.
            case 1:
            case 7: {
                parseIdentifier();
                emit(15);
                emit(17);
                break;
            }
            case 2:
            case 89:
            case 90:
            case 91: {
                result = advance();
                emit(15);
                break;
            }
            case 8: {
                // Type 8 appends the following token to itself and schedules nothing more.
                result = advance();
                result.append(advance());
                break;
            }
            case 14: {
                // A type-14 token opens a full nested expression. Afterwards action 16 requires
                // type 15 and adds that token to result, then action 15 checks for continuations.
                emit(15);
                emit(16);
                emitFollow(1);
                advance();
                break;
            }
            case 71:
            case 87:
            case 114:
            case 116:
            case 117:
            case 134:
            case 136:
            case 137:
            case 138:
            case 147: {
                parseIdentifier();
                emit(17);
                break;
            }
            case 77:
            case 88:
            case 118:
            case 120:
            case 139: {
                parseCompound(true);
                break;
            }
            case 142: {
                parseExtendedCompound();
                break;
            }
            case 144: {
                parseCompound(false);
                break;
            }
            case 169: {
                parseIdentifier();
                emit(15);
                break;
            }
            default: {
                throw current.syntaxError();
            }
        }
    }

    /* Parses an identifier with an optional prefix token. */
    private void parseIdentifier() {
        checkNotEnd();
        // A type-7 prefix absorbs the identifier through append and stands as the result in its
        // place.
        final Token prefix = isCurrent(7) ? current : null;
        if (prefix != null) advance();
        // Only the first character is tested, so text such as "x1" passes and "1x" throws.
        if (!Character.isJavaIdentifierStart(current.getText().charAt(0))) {
            throw current.syntaxError().withDetail(" (expected identifier)");
        }
        if (prefix != null) {
            prefix.append(current);
            result = prefix;
        }
        else {
            result = current;
        }
        advance();
    }

    /**
     * For each type-6 token, pushes 15, 17, a skip and 14. These pop as: identifier, attach it to
     * the type-6 token, operator check, then another continuation check. So a T b T c with type-6
     * tokens T nests as T(T(a,b),c).
     */
    private void parseArguments() {
        if (isCurrent(6)) {
            emit(15);
            emit(17);
            emitSkip();
            emit(14);
            current.addOperand(result);
            advance();
        }
    }

    /**
     * Makes the type-14 token an operand of result and fills it through the stack. Each argument
     * expression is attached to that token by a skip entry, and action 18 repeats while a type-9
     * token follows. Action 19 finally requires type 15 and adds it through the last skip. When
     * type 15 follows directly, only 19 and its skip are scheduled.
     */
    private void parseOperator() {
        if (isCurrent(14)) {
            final int skip = ~position;
            result.addOperand(current);
            advance();
            emit(skip);
            emit(19);
            if (current != null && !isCurrent(15)) {
                emit(skip);
                emit(18);
                emit(skip);
                emitFollow(1);
            }
        }
    }

    private void parseSeparator() {
        // Pops the spare skip entry pushed under action 18. It is pushed back only when a type-9
        // token continues the list; otherwise it is discarded so that the closing steps line up.
        final int skip = popAction();
        if (accept(9) != null) {
            emit(skip);
            emit(18);
            emit(skip);
            emitFollow(1);
        }
    }

    /**
     * Appends a required type-14 token to the head token, and appends an optional type-94 token to
     * the type-14 token. skip is captured while the type-14 token is current, so one nested full
     * expression and the type-15 token required by action 19 both attach to it.
     */
    private void parseCompound(boolean transientIsOk) {
        final Token left = advance();
        final int skip = ~position;
        final Token right = expect(14);
        left.append(right);
        if (isCurrent(94)) {
            right.append(advance());
        }
        emit(skip);
        emit(19);
        emit(skip);
        emitFollow(1);
    }

    /**
     * Works like parseCompound, but after the first inner expression, action 20 may accept a
     * type-103 token and parse one more expression into the same group. A type-103 token directly
     * after the modifier is consumed there, and then action 20 is not scheduled.
     */
    private void parseExtendedCompound() {
        final Token left = advance();
        final int skip = ~position; /* store before consuming further tokens. */
        final Token right = expect(14);
        left.append(right);
        if (isCurrent(112) || isCurrent(141) || isCurrent(80)) {
            right.append(advance());
        }
        emit(skip);
        emit(19);
        if (!isCurrent(15)) {
            if (accept(103) == null) {
                emit(skip);
                emit(20);
            }
            emit(skip);
            emitFollow(1);
        }
    }

    private void parseContinuation() {
        // Pops the skip below action 20. On a type-103 token it pushes the skip back with a new
        // expression chain but does not push 20 again, so at most one continuation is taken.
        final int skip = popAction();
        if (accept(103)!=null) {
            emit(skip);
            emitFollow(1);
        }
    }


    // --------------------------------------------------------------
    // HELPERS
    // --------------------------------------------------------------

    private void emit(int action) {
        pendingActions.push(action);
    }

    /* Pushes an action together with the actions that follow it. */
    private void emitFollow(int newAction) {
        // Each case falls through to the actions that bind tighter; for example, 2 pushes 2, 3, 4
        // and 5, so 5 runs first. The chain stops at 5, whose handler starts the chain 6, 7, 10,
        // 11, 12, 13. Codes without a case, such as -1, 8 or 9, push only 13.
        switch(newAction) {
            case 1:
                emit(1);
                /* fall through */
            case 2:
                emit(2);
                /* fall through */
            case 3:
                emit(3);
                /* fall through */
            case 4:
                emit(4);
                /* fall through */
            case 5:
                emit(5);
                break;
            case 6:
                emit(6);
                /* fall through */
            case 7:
                emit(7);
                /* fall through */
            case 10:
                emit(10);
                /* fall through */
            case 11:
                emit(11);
                /* fall through */
            case 12:
                emit(12);
                /* fall through */
            default:
                emit(13);
                break;
        }
    }

    private void emitSkip() {
        // Stored as a complement so it cannot collide with action codes: position 0 becomes -1.
        emit(~position);
    }

    private int popAction() {
        return pendingActions.pop();
    }
}
