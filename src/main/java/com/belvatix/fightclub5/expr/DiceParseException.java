package com.belvatix.fightclub5.expr;

/**
 * Thrown by DiceExpression.parse for a malformed formula. getReason() is a short text for the
 * user, such as "Missing operand" or "Unexpected ')'".
 */
public class DiceParseException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String reason;

    public DiceParseException(String reason) {
        super(reason);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
