package com.belvatix.fightclub5.expr;

/**
 * op codes: 0 negate, 1 logical not. Code 1 gives 1.0 for 0.0
 * and 0.0 for anything else, NaN included.
 */
class UnaryOp extends Expr {
    int op;
    Expr right;

    UnaryOp(int op, Expr right) {
        this.op = op;
        this.right = right;
    }

    public double evaluate() {
        double rightVal = right.evaluate();
        switch ( op ) {
            case 0:
                return -rightVal;
            case 1:
                return rightVal == 0.0 ? 1.0 : 0.0;
            default:
                throw new RuntimeException("BUG: bad rator");
        }
    }
}
