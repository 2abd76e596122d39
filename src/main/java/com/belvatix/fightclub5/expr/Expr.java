package com.belvatix.fightclub5.expr;

/**
 * Base of the expression tree. Its factory methods fold constants while building: a node whose
 * operands are all Constants is evaluated once and replaced by a Constant.
 */
public abstract class Expr {
    public abstract double evaluate();

    public static Expr unary(int op, Expr right) {
        UnaryOp uo = new UnaryOp(op, right);
        if ( right instanceof Constant ) {
            // E.g. unary over constant(4) becomes a single Constant holding the result.
            return new Constant(uo.evaluate());
        } else
            return uo;
    }

    public static Expr binary(int op, Expr left, Expr right) {
        BinaryOp bo = new BinaryOp(op, left, right);
        if ( left instanceof Constant && right instanceof Constant ) {
            // E.g. binary(0, constant(2), constant(3)) returns constant 5.
            return new Constant(bo.evaluate());
        } else
            return bo;
    }

    public static Expr conditional(Expr condition, Expr whenTrue, Expr whenFalse) {
        ConditionalOp co = new ConditionalOp(condition, whenTrue, whenFalse);
        if ( condition instanceof Constant ) {
            // A constant condition returns the chosen branch itself, so the ConditionalOp built
            // above is discarded.
            return condition.evaluate() == 0.0 ? whenFalse : whenTrue;
        } else
            return co;
    }

    public static Expr constant(double n) {
        return new Constant(n);
    }
}
