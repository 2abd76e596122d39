package com.belvatix.fightclub5.expr;

/**
 * Picks a branch by testing whether the condition is nonzero, and evaluates only that branch.
 */
class ConditionalOp extends Expr {
    Expr condition;
    Expr whenTrue;
    Expr whenFalse;

    ConditionalOp(Expr condition, Expr whenTrue, Expr whenFalse) {
        this.condition = condition;
        this.whenTrue = whenTrue;
        this.whenFalse = whenFalse;
    }

    public double evaluate() {
        // NaN is not equal to 0.0, so it counts as true.
        boolean condValue = condition.evaluate() != 0.0;
        Expr result = condValue ? whenTrue : whenFalse;
        return result.evaluate();
    }
}
