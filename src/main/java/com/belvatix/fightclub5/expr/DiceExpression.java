package com.belvatix.fightclub5.expr;

import java.util.ArrayList;

/**
 * A formula with its dice already rolled, such as "(4+2+6)+3", parsed into an Expr tree. Grammar,
 * loosest first:
 * <pre>
 * cond    := or [ '?' cond ':' cond ]
 * or      := and { '||' and }
 * and     := cmp { '&amp;&amp;' cmp }
 * cmp     := sum { ('&lt;' | '&lt;=' | '==' | '=' | '!=' | '&lt;&gt;' | '&gt;=' | '&gt;') sum }
 * sum     := term { ('+' | '-') term }
 * term    := unary { ('*' | '/' | '\u00d7' | '\u00f7') unary }
 * unary   := ('-' | '+' | '!') unary | power
 * power   := primary [ '^' unary ]
 * primary := number | '(' cond ')' | name '(' cond { ',' cond } ')'
 * </pre>
 * Names are max and min (two or more arguments) and atan2 (two).
 * Spaces are skipped. Constant parts are folded while parsing.
 */
public class DiceExpression {
    private final String text;
    private int pos;
    private Expr root;

    private DiceExpression(String text) {
        this.text = text;
    }

    public static DiceExpression parse(String input) throws DiceParseException {
        DiceExpression ret = new DiceExpression(input);
        ret.root = ret.parseConditional();
        if ( ret.peek() != '\0' )
            throw ret.unexpected();
        return ret;
    }

    /**
     * Division is not rounded: "10/3" gives 3.333..., and by zero gives Infinity or NaN.
     */
    public double value() {
        return root.evaluate();
    }

    private Expr parseConditional() throws DiceParseException {
        Expr condition = parseOr();
        if ( !eat("?") )
            return condition;
        Expr whenTrue = parseConditional();
        expect(':');
        Expr whenFalse = parseConditional();
        return Expr.conditional(condition, whenTrue, whenFalse);
    }

    private Expr parseOr() throws DiceParseException {
        Expr left = parseAnd();
        while ( eat("||") )
            left = Expr.binary(15, left, parseAnd());
        return left;
    }

    private Expr parseAnd() throws DiceParseException {
        Expr left = parseComparison();
        while ( eat("&&") )
            left = Expr.binary(14, left, parseComparison());
        return left;
    }

    private Expr parseComparison() throws DiceParseException {
        Expr left = parseSum();
        for ( ;; ) {
            // Two-character forms are tried first so "<=" is not read as '<' then '='.
            int op;
            if ( eat("<=") ) op = 9;
            else if ( eat("<>") || eat("!=") ) op = 11;
            else if ( eat(">=") ) op = 12;
            else if ( eat("==") || eat("=") ) op = 10;
            else if ( eat("<") ) op = 8;
            else if ( eat(">") ) op = 13;
            else
                return left;
            left = Expr.binary(op, left, parseSum());
        }
    }

    private Expr parseSum() throws DiceParseException {
        Expr left = parseTerm();
        for ( ;; ) {
            if ( eat("+") )
                left = Expr.binary(0, left, parseTerm());
            else if ( eat("-") )
                left = Expr.binary(1, left, parseTerm());
            else
                return left;
        }
    }

    private Expr parseTerm() throws DiceParseException {
        Expr left = parseUnary();
        for ( ;; ) {
            if ( eat("*") || eat("\u00d7") )
                left = Expr.binary(2, left, parseUnary());
            else if ( eat("/") || eat("\u00f7") )
                left = Expr.binary(3, left, parseUnary());
            else
                return left;
        }
    }

    /**
     * A sign binds looser than '^', so "-2^2" is -4, and may repeat: "10--5" is 15.
     */
    private Expr parseUnary() throws DiceParseException {
        if ( eat("-") )
            return Expr.unary(0, parseUnary());
        if ( eat("+") )
            return parseUnary();
        if ( peek() == '!' && !(pos+1 < text.length() && text.charAt(pos+1) == '=') ) {
            pos++;
            return Expr.unary(1, parseUnary());
        }
        Expr base = parsePrimary();
        // Right-associative: "2^3^2" is 2^9.
        if ( eat("^") )
            return Expr.binary(4, base, parseUnary());
        return base;
    }

    private Expr parsePrimary() throws DiceParseException {
        char ch = peek();
        if ( eat("(") ) {
            Expr inner = parseConditional();
            expect(')');
            return inner;
        }
        if ( Character.isDigit(ch) || ch == '.' ) {
            int start = pos;
            while ( pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.') )
                pos++;
            String num = text.substring(start, pos);
            try {
                return Expr.constant(Double.parseDouble(num));
            } catch ( NumberFormatException e ) {
                throw new DiceParseException("Bad number '" + num + "'");
            }
        }
        if ( Character.isLetter(ch) )
            return parseCall();
        // At the end, or where an operator stands in for the operand.
        if ( ch == '\0' || "*/\u00d7\u00f7^<>=!&|?:,".indexOf(ch) >= 0 )
            throw new DiceParseException("Missing operand");
        throw unexpected();
    }

    private Expr parseCall() throws DiceParseException {
        int start = pos;
        while ( pos < text.length() && Character.isLetterOrDigit(text.charAt(pos)) )
            pos++;
        String name = text.substring(start, pos).toLowerCase();
        int arity;
        if ( name.equals("max") || name.equals("min") )
            arity = -1;
        else if ( name.equals("atan2") )
            arity = 2;
        else
            throw new DiceParseException("Unknown name '" + text.substring(start, pos) + "'");
        expect('(');
        ArrayList<Expr> args = new ArrayList<>();
        do
            args.add(parseConditional());
        while ( eat(",") );
        expect(')');
        if ( arity == -1 ? args.size() < 2 : args.size() != arity )
            throw new DiceParseException("Wrong number of arguments to " + name);
        if ( arity == 2 )
            return Expr.binary(5, args.get(0), args.get(1));
        Expr ret = args.get(0);
        for ( int x = 1; x < args.size(); x++ )
            ret = Expr.binary(name.equals("max") ? 6 : 7, ret, args.get(x));
        return ret;
    }

    /**
     * The next character after any spaces, or '\0' at the end.
     */
    private char peek() {
        while ( pos < text.length() && Character.isWhitespace(text.charAt(pos)) )
            pos++;
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private boolean eat(String token) {
        peek();
        if ( !text.startsWith(token, pos) )
            return false;
        pos += token.length();
        return true;
    }

    private void expect(char ch) throws DiceParseException {
        if ( !eat(String.valueOf(ch)) )
            throw peek() == '\0' ? new DiceParseException("Missing '" + ch + "'") : unexpected();
    }

    private DiceParseException unexpected() {
        return new DiceParseException("Unexpected '" + peek() + "'");
    }
}
