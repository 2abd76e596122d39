package com.belvatix.fightclub5.expr;

/**
 * Leaf expression that returns the number it was built with.
 */
class Constant extends Expr {
    double value;

    Constant(double n) {
        value = n;
    }

    public double evaluate() {
        return value;
    }
}
