/*
 * Expression tree node that applies one of sixteen numbered operators to two subexpressions.
 * Comparison and logic operators return 1.0 or 0.0, and any nonzero operand counts as true.
 */
package com.belvatix.fightclub5.expr;

class BinaryOp extends Expr {
    /**
     * Codes 0 to 15: add, subtract, multiply, divide, power, atan2, max, min, then <, <=, ==, !=,
     * >=, > and logical and/or.
     */
    int op;
    Expr left;
    Expr right;

    BinaryOp(int op, Expr left, Expr right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    /**
     * Both sides are evaluated before the switch, so codes 14 and 15 evaluate the right side even
     * when the left one decides.
     */
    public double evaluate() {
        double leftVal = left.evaluate();
        double rightVal = right.evaluate();
        switch ( op ) {
            case 0:
                return leftVal+rightVal;
            case 1:
                return leftVal-rightVal;
            case 2:
                return leftVal*rightVal;
            case 3:
                // Plain double division: 1/0 gives Infinity and 0/0 gives NaN.
                return leftVal/rightVal;
            case 4:
                return Math.pow(leftVal,rightVal);
            case 5:
                // Left is the y argument and right is the x argument.
                return Math.atan2(leftVal,rightVal);
            case 6: // max
                // NaN passes through unevenly: max(NaN,3) returns NaN, while max(3,NaN) returns 3.
                return leftVal < rightVal ? rightVal : leftVal;
            case 7: // min
                return leftVal < rightVal ? leftVal : rightVal;
            case 8:
                return leftVal < rightVal ? 1.0 : 0.0;
            case 9:
                return leftVal <= rightVal ? 1.0 : 0.0;
            case 10:
                return leftVal == rightVal ? 1.0 : 0.0;
            case 11:
                return leftVal != rightVal ? 1.0 : 0.0;
            case 12:
                return leftVal >= rightVal ? 1.0 : 0.0;
            case 13:
                return leftVal > rightVal ? 1.0 : 0.0;
            case 14: // logical and
                return leftVal != 0.0 && rightVal != 0.0 ? 1.0 : 0.0;
            case 15: // logical or
                return leftVal != 0.0 || rightVal != 0.0 ? 1.0 : 0.0;
            default:
                // Through Expr.binary, two constant operands are folded at once, so a bad code
                // throws while the tree is built.
                throw new RuntimeException("BUG: bad rator");
        }
    }
}
