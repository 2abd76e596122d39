/*
 * Builds, edits, shows and evaluates dice expressions held as compact text: NdS dice, a die with a
 * bare 'n', Nw or No weapon dice, %k character bonuses, T terms, numbers, + - * / and parentheses.
 * An instance holds the editing text, and append and trimTrailing change it one token at a time.
 * evaluate scans the toParseable form and swaps each token for a normalized die, a roll or
 * maximum, or a character value. In roll mode it then hands the numeric text to the expr package
 * parser. resolve feeds the unrolled text to simplify, which folds constants using the same
 * tokenize that doubleDiceCount uses, while replaceSymbols turns codes into readable labels.
 */
package com.belvatix.fightclub5.dice;

import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.expr.DiceParseException;

import java.util.ArrayList;

public class DiceExpression
{
    /**
     * Doubles the count of each dice token whose 'd' comes after its first character, so "2d6+3"
     * gives "4d6+3", and a token such as "d6" with no count stays as it is. The result is rebuilt
     * from tokenize, so a leading '+', '*' or '/' and a trailing operator are dropped. The text
     * before the 'd' must be a plain integer for Integer.valueOf.
     */
    public static String doubleDiceCount(String expr)
    {
        StringBuilder ret = new StringBuilder();
        for (String token : tokenize(expr))
        {
            int len = token.length();
            int ndx = token.indexOf('d');
            if (ndx > 0 && ndx < len)
                token = Integer.toString(2 * Integer.valueOf(token.substring(0, ndx)))
                    + token.substring(ndx, len);
            ret.append( token );
        }
        return ret.toString();
    }

    /**
     * Splits on + - * / ( ) and keeps each of them as its own one-character token, while the text
     * between two of them forms one token and empty runs are skipped. For example, "(2d6+3)" gives
     * "(", "2d6", "+", "3", ")".
     */
    private static ArrayList<String> tokenize(String expr)
    {
        ArrayList<String> ret = new ArrayList<>();
        int len = expr.length();
        int last = 0;
        char ch;
        for (int x = 0; x <= len; x++)
        {
            ch = '\0';
            if (x != len)
                ch = expr.charAt(x);
            if (ch == '+' || ch == '-' || ch == '/' || ch == '*' || ch == '(' || ch == ')' ||
                ch == '\0')
            {
                if (last < x)
                    ret.add(expr.substring(last, x));
                if (ch != '\0')
                    ret.add( Character.toString(ch) );
                last = x + 1;
            }
        }
        // trim empty operators on either end
        if (ret.size() > 0)
        {
            char a = ret.get(0).charAt(0);
            if (a == '+' || a == '*' || a == '/')
                ret.remove(0);
        }
        // A leading '-' is kept because it is a sign. The trailing check needs at least two
        // tokens, so a lone "-" comes back unchanged, while a lone "+" is already gone after the
        // leading check.
        if (ret.size() > 1)
        {
            int l = ret.size() - 1;
            char a = ret.get(l).charAt(0);
            if (a == '+' || a == '-' || a == '*' || a == '/')
                ret.remove(l);
        }
        return ret;
    }

    /**
     * Gives the same labels as replaceSymbols but with no character, so a %9 code stays in the
     * text.
     */
    public static String toDisplay(String expr)
    {
        return replaceSymbols(expr, null);
    }

    /**
     * The order of the replacements matters: "(+" is collapsed before '+' gets its spaces, and
     * "%10" is replaced before "%1" so that half level is not read as STR followed by 0. 'n' is
     * shown as 'd', and * and / become the multiplication and division signs. %9 is filled with
     * the current hit points only when c is given.
     */
    public static String replaceSymbols(String expr, Stats c)
    {
        String ret = expr
                .replace("n", "d")
                .replace("(+", "(")
                .replace("+", " + ")
                .replace("-", " - ")
                .replace("*", " \u00d7 ")
                .replace("/", " \u00f7 ")
                .replace("T", " TEMP")
                .replace("%10", "\u00bd LVL")
                .replace("%0", "SPELL")
                .replace("%1", "STR")
                .replace("%2", "DEX")
                .replace("%3", "CON")
                .replace("%4", "INT")
                .replace("%5", "WIS")
                .replace("%6", "CHA")
                .replace("%7", "LVL")
                .replace("%8", "PROF")
                .replace("w", "[W]")
                .replace("o", "[Wo]");
        if (c != null)
            ret = ret.replace("%9", Integer.toString(c.hpCurrent));
        return ret;
    }

    /**
     * Is true when the text still holds a die or weapon term, meaning any 'd', 'n', 'w' or 'o'.
     * simplify uses it to decide whether a part can be folded to one number.
     */
    public static boolean hasVariable(String expr)
    {
        if (expr.isEmpty() || !expr.matches(".*[dnwo].*"))
            return false;
        return true;
    }

    /**
     * Holds the result of one evaluate pass. hasDice is set when a die or weapon term was found,
     * rolled is filled only in roll mode, and maximum is filled by rollRange. display and
     * simplified hold the substituted text in labelled and raw form.
     */
    public static class RollResult
    {
        public Boolean hasDice = false;
        public Integer rolled = 0;
        public Integer maximum = 0;
        public String display = "";
        public String simplified = "";
    }

    /**
     * Pairs an expression with the stats that fill its bonus and weapon terms. When character is
     * null, bonuses evaluate to 0 and weapon terms become d4 dice.
     */
    public static class ExpressionInput
    {
        public DiceExpression expression = null;
        public Stats character = null;

        public ExpressionInput(String expr)
        {
            expression = new DiceExpression(expr);
        }

        public ExpressionInput(String expr, Stats c)
        {
            expression = new DiceExpression(expr);
            character = c;
        }

        public ExpressionInput(String expr, Stats c, Boolean offHand)
        {
            expression = new DiceExpression(expr);
            character = c;
        }

        public ExpressionInput(DiceExpression expr, Stats c, Boolean offHand)
        {
            expression = expr;
            character = c;
        }

        /**
         * When this is false, evaluate returns an empty RollResult.
         */
        public Boolean hasExpression()
        {
            return expression != null && expression.getText().length() > 0;
        }
    }

    /**
     * Substitutes the bonuses and rewrites the dice without rolling, then folds the constants. For
     * example, "1d6+%1+2" with a STR modifier of 3 evaluates to "1d6+3+2" and simplifies to
     * "1d6+5". An empty substituted text comes back empty rather than "0".
     */
    public static String resolve(ExpressionInput input)
    {
        RollResult roll = evaluate(input, false, false);
        if (roll.simplified.length() > 0)
            roll.simplified = simplify(roll.simplified);
        return roll.simplified;
    }

    /**
     * Rolls once to fill rolled and display. Only if dice were found does it run a second pass
     * with max set, where each die counts as count × size. For "2d6+3", rolled might be 9 while
     * maximum is 15; with no dice, both values are the same.
     */
    public static RollResult rollRange(ExpressionInput input)
    {
        RollResult ret = evaluate(input, false, true);
        ret.maximum = ret.hasDice ? evaluate(input, true, true).rolled : ret.rolled;
        return ret;
    }

    /**
     * Rebuilds the parseable text token by token into txt. With roll false, dice stay as "NdS";
     * with roll true they become rolls, or count × size when max is also set. Bonus codes become
     * the character's values. Only in roll mode is txt parsed to fill rolled. Any exception is
     * printed, and the result filled so far is returned.
     */
    public static RollResult evaluate(ExpressionInput input, boolean max, boolean roll)
    {
        RollResult ret = new RollResult();
        // c is set only when the stats object is a full Character, which the level, proficiency,
        // spell ability and weapon lookups need.
        com.belvatix.fightclub5.character.Character c = null;
        try
        {
            if (input.character instanceof com.belvatix.fightclub5.character.Character)
                c = (com.belvatix.fightclub5.character.Character) input.character;
            if (!input.hasExpression())
                return ret;
            String str = input.expression.toParseable();
            // token is the start index of the current token, and d, w and a are the last 'd',
            // weapon marker and '%' seen. Only d is reset to the token start after each
            // terminator. The range checks below (d > token, w > token, a >= token) limit the
            // markers to the current token. A 'd' or 'w' at the first character of a token fails
            // its check, so "d6" is copied as a constant.
            int len = str.length(), token = 0, d = 0, a = -1, w = 0;
            char ch = '\0';
            String txt = "";
            for (int x = 0; x <= len; x++)
            {
                ch = '\0';
                if (x != len)
                    ch = str.charAt(x);
                if (ch == '+' || ch == '-' || ch == '/' || ch == '*' || ch == '(' || ch == ')' || ch == '\0') // token terminator
                {
                    String match = "0";
                    // d + 1 < x means digits follow the 'd'. A token such as "3d" with no size is
                    // dropped, and only its terminator is kept.
                    if (d > token && d < x) // ndn pattern
                    {
                        if (d + 1 < x)
                        {
                            ret.hasDice = true;
                            int count = UiUtils.parseIntOrZero(str.substring(token, d));
                            int size = UiUtils.parseIntOrZero(str.substring(d + 1, x));
                            // Without rolling, the die is rebuilt from the parsed count and size.
                            // When rolling with a zero size, match stays "0".
                            if (!roll)
                                match = Integer.toString(count) + "d" + Integer.toString(size);
                            else if (size != 0)
                            {
                                // With max set, the die counts as count × size, so 2d6 gives "12".
                                // Fewer than six dice keep each roll visible, as in "(4+1+6)" for
                                // 3d6, while six or more are summed into one parenthesized total.
                                if (max)
                                    match = Integer.toString(count * size);
                                else if (count < 6)
                                {
                                    match = "(";
                                    for (int y = 0; y < count; y++)
                                    {
                                        match += Integer.toString(UiUtils.randomInRange(1, size));
                                        if (y + 1 < count)
                                            match += "+";
                                    }
                                    match += ")";
                                }
                                else
                                {
                                    Integer total = 0;
                                    for (int y = 0; y < count; y++)
                                        total += UiUtils.randomInRange(1, size);
                                    match = "(" + Integer.toString(total) + ")";
                                }
                            }
                        }
                        else
                            match = "";
                    }
                    else if (w > token && w < x) // nw pattern (e.g., 1w or 2w)
                    {
                        // type runs from the marker to the terminator, so an 'o' in it picks the
                        // off-hand weapon. A weapon's damage dice multiply the count and set the
                        // size, so "2w" with a 1d8 weapon becomes 2d8.
                        ret.hasDice = true;
                        String num = str.substring(token, w);
                        String type = str.substring(w, x);
                        // d4 when no weapon die is found.
                        int count = UiUtils.parseIntOrZero(num);
                        int size = 4;
                        if (c != null)
                        {
                            Item weapon;
                            if (type.contains("o"))
                                weapon = c.getOffHandWeapon();
                            else
                                weapon = c.getMainHandWeapon();
                            if (weapon != null)
                            {
                                // The damage dice text must contain a 'd', since its index splits
                                // the count from the size.
                                String dice = weapon.getDamageDice();
                                int ndx = dice.indexOf("d");
                                count *= UiUtils.parseIntOrZero(dice.substring(0, ndx));
                                size = UiUtils.parseIntOrZero(dice.substring(ndx + 1));
                            }
                        }
                        // Uses the same three output modes as the dice branch above.
                        if (!roll)
                            match = Integer.toString(count) + "d" + Integer.toString(size);
                        else if (size != 0)
                        {
                            if (max)
                                match = Integer.toString(count * size);
                            else if (count < 6)
                            {
                                match = "(";
                                for (int y = 0; y < count; y++)
                                {
                                    match += Integer.toString(UiUtils.randomInRange(1, size));
                                    if (y + 1 < count)
                                        match += "+";
                                }
                                match += ")";
                            }
                            else
                            {
                                Integer total = 0;
                                for (int y = 0; y < count; y++)
                                    total += UiUtils.randomInRange(1, size);
                                match = "(" + Integer.toString(total) + ")";
                            }
                        }
                    }
                    else if (a >= token && a < x) // %ability pattern
                    {
                        // The digits after '%' pick the value. A full Character supports codes 0
                        // to 10, while other Stats support only 1 to 6 and 9. Any other code, or
                        // having no character, gives 0.
                        Integer bonus = 0;
                        if (input.character != null)
                        {
                            int type = UiUtils.parseIntOrZero(str.substring(a + 1, x));
                            if (c != null)
                            {
                                switch (type)
                                {
                                case 1:
                                    bonus = c.getModifier(Stats.Ability.STRENGTH);
                                    break;
                                case 2:
                                    bonus = c.getModifier(Stats.Ability.DEXTERITY);
                                    break;
                                case 3:
                                    bonus = c.getModifier(Stats.Ability.CONSTITUTION);
                                    break;
                                case 4:
                                    bonus = c.getModifier(Stats.Ability.INTELLIGENCE);
                                    break;
                                case 5:
                                    bonus = c.getModifier(Stats.Ability.WISDOM);
                                    break;
                                case 6:
                                    bonus = c.getModifier(Stats.Ability.CHARISMA);
                                    break;
                                case 7:
                                    bonus = c.getLevel();
                                    break;
                                case 8:
                                    bonus = c.getProficiencyBonus();
                                    break;
                                case 9:
                                    // Uses current HP, but a negative value followed by '+' stays
                                    // 0. With HP -3, "%9+2" gives "0+2", while "%9-2" gives
                                    // "-3-2".
                                    if (c.hpCurrent < 0 && ch == '+')
                                        break;
                                    bonus = c.hpCurrent;
                                    break;
                                case 10:
                                    // Integer division, so level 5 gives 2.
                                    bonus = c.getLevel() / 2;
                                    break;
                                case 0:
                                    // Uses the spellcasting block's ability first, then the first
                                    // class's ability, then Intelligence when the character has
                                    // neither.
                                    Stats.Ability abl = Stats.Ability.INTELLIGENCE;
                                    if (c.spellcasting != null)
                                        abl = c.spellcasting.spellAbility;
                                    else if (c.classes.size() > 0)
                                        abl = c.classes.get(0).spellAbility;
                                    bonus = c.getModifier(abl);
                                    break;
                                default:
                                    break;
                                }
                            }
                            else
                            {
                                switch (type)
                                {
                                case 1:
                                    bonus = input.character.getModifier(Stats.Ability.STRENGTH);
                                    break;
                                case 2:
                                    bonus = input.character.getModifier(Stats.Ability.DEXTERITY);
                                    break;
                                case 3:
                                    bonus = input.character.getModifier(Stats.Ability.CONSTITUTION);
                                    break;
                                case 4:
                                    bonus = input.character.getModifier(Stats.Ability.INTELLIGENCE);
                                    break;
                                case 5:
                                    bonus = input.character.getModifier(Stats.Ability.WISDOM);
                                    break;
                                case 6:
                                    bonus = input.character.getModifier(Stats.Ability.CHARISMA);
                                    break;
                                case 9:
                                    if (input.character.hpCurrent < 0 && ch == '+')
                                        break;
                                    bonus = input.character.hpCurrent;
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                        match = Integer.toString(bonus);
                    }
                    else // constant
                        match = str.substring(token, x);
                    // An empty match, from an empty constant or a die with no size, adds only its
                    // terminator. The '\0' end marker is never appended.
                    if (match.length() > 0)
                    {
                        if (ch != '\0')
                            txt = txt + match + ch;
                        else
                            txt = txt + match;
                    }
                    else if (ch != '\0')
                        txt = txt + ch;
                    token = x + 1;
                    d = token;
                }
                else if (ch == 'd')
                    d = x;
                else if (ch == 'w' || ch == 'o')
                    w = x;
                else if (ch == '%')
                    a = x;
            }
            // Both fields hold the text before trimming. In roll mode the display shows each roll,
            // such as "(4 + 1) + 3".
            ret.simplified = txt;
            ret.display = DiceExpression.toDisplay(txt);
            if (!roll || txt.isEmpty())
                return ret;
            // One leading '+', '*' or '/' and one trailing operator are cut before parsing, the
            // same way tokenize trims. A leading '-' is kept as a sign.
            char start = txt.charAt(0);
            char end = txt.charAt(txt.length() - 1);
            if (start == '+' || start == '*' || start == '/')
                txt = txt.substring(1);
            if (end == '+' || end == '-' || end == '*' || end == '/')
                txt = txt.substring(0, txt.length() - 1);
            if (!txt.isEmpty())
            {
                try
                {
                    // The expr package parser computes the value, which is cast to int. On a parse
                    // failure the reason is printed and rolled stays 0.
                    com.belvatix.fightclub5.expr.DiceExpression expr =
                            com.belvatix.fightclub5.expr.DiceExpression.parse(txt);
                    ret.rolled = (int)expr.value();
                }
                catch (DiceParseException e)
                {
                    System.err.println(e.getReason());
                }
            }
            return ret;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Folds constant arithmetic while keeping die and weapon terms. The first pass lifts out each
     * top-level parenthesized group and simplifies its contents recursively. A text with no
     * variable is then parsed to one number. Otherwise, each run of numbers between variable terms
     * is combined into one signed number. Empty input gives "0".
     */
    private static String simplify(String txt)
    {
        ArrayList<String> parts = tokenize(txt);
        StringBuilder exp = new StringBuilder();
        // Collects the tokens inside the current top-level group, nested parentheses included. It
        // is only created once a top-level '(' is seen.
        StringBuilder exp_end = null;
        int parens = 0;
        for (String chunk : parts)
        {
            // A ')' with no open group is dropped. Closing the outermost group simplifies its
            // text. A result that still has a variable is wrapped as "(+...)" or "(-...)", and the
            // rebuild at the end drops that '+' again. A numeric result falls through and is
            // appended bare, so "2*(3+4)" becomes "2*7".
            if (chunk.equals(")"))
            {
                if (parens > 0)
                {
                    parens--;
                    if (parens == 0)
                    {
                        chunk = simplify(exp_end.toString());
                        if (hasVariable(chunk))
                        {
                            String pre = chunk.substring(0, 1);
                            exp.append(pre.contains("-") ? "(" : "(+").append(chunk).append(")");
                            continue;
                        }
                    }
                    else
                    {
                        exp_end.append(chunk);
                        continue;
                    }
                }
                else
                    continue;
            }
            else
            {
                // Inside a group every token goes to exp_end, a nested '(' included. Only the
                // outermost '(' starts a new buffer.
                if (parens > 0)
                    exp_end.append(chunk);
                if (chunk.equals("("))
                {
                    if (parens == 0)
                        exp_end = new StringBuilder();
                    parens++;
                    continue;
                }
                if (parens != 0)
                    continue;
            }
            exp.append(chunk);
        }
        txt = exp.toString();
        if (!txt.isEmpty())
        {
            // Leading '+', '/' and 'x' characters are dropped, and a lone "-" becomes empty.
            // Trailing characters matched by the class below, which include '-' and '/', are then
            // dropped one by one.
            while (txt.substring(0, 1).matches(".*[+/x].*"))
                txt = txt.substring(1);
            if (!txt.isEmpty() && txt.equals("-"))
                txt = "";
            if (!txt.isEmpty())
            {
                if (txt.length() > 0)
                {
                    while (txt.substring(txt.length() - 1, txt.length()).matches(".*[+-/x].*"))
                        txt = txt.substring(0, txt.length() - 1);
                }
                if (!txt.isEmpty())
                {
                    // With no variable, the whole text is parsed into one integer, so "3+4" gives
                    // "7". A parse failure prints the reason and gives "0".
                    if (!hasVariable(txt))
                    {
                        try
                        {
                            com.belvatix.fightclub5.expr.DiceExpression expr =
                                    com.belvatix.fightclub5.expr.DiceExpression.parse(txt);
                            return String.valueOf((int) expr.value());
                        }
                        catch (DiceParseException e)
                        {
                            System.err.println(e.getReason());
                        }
                        return "0";
                    }
                    else
                    {
                        // A '+' is put in front unless the text starts with '-'. The parts then
                        // read operator, operand, operator, operand and so on, which lets the loop
                        // step two at a time.
                        parts = tokenize(txt);
                        if (parts.size() > 0)
                        {
                            if (!parts.get(0).equals("-"))
                                parts.add(0, "+");
                        }
                        boolean first = true;
                        // tokens counts the numbers folded into val since the last variable. keep
                        // is the index where the current numeric run starts, just past the last
                        // kept variable operand.
                        int tokens = 0;
                        int keep = 0;
                        Integer val = 0;
                        String opcode;
                        // For example, "1+2+1d6+3" becomes [+,1,+,2,+,1d6,+,3]. 1 and 2 fold to 3,
                        // and at 1d6 the run is written back as [+,3] with its leftover slots
                        // removed, giving [+,3,+,1d6,+,3].
                        for (int x = 0; x < parts.size(); x++)
                        {
                            String part = parts.get(x);
                            if (part.equals("+") || part.equals("-") || part.equals("/") || part.equals("*"))
                            {
                                if (x + 1 < parts.size())
                                {
                                    part = parts.get(x + 1);
                                    // A variable operand ends the run. With at most one number
                                    // folded, the run is left as written and keep moves past this
                                    // operand.
                                    if (hasVariable(part))
                                    {
                                        if (tokens <= 1)
                                            keep = x + 2;
                                        else // keep multiple tokens
                                        {
                                            // Two or more numbers were folded: the run's first two
                                            // slots get the sign and size of val, the slots after
                                            // them up to this operator are removed, x moves back to
                                            // keep, and keep moves just past this operand.
                                            parts.set(keep++, (val < 0 ? "-" : "+"));
                                            parts.set(keep++, String.valueOf(Math.abs(val)));
                                            for (int z = x - 1; z >= keep; z--)
                                                parts.remove(z);
                                            x = keep;
                                            keep = x + 2;
                                        }
                                        tokens = 0; val = 0;
                                    }
                                    else if (part.equals("(") || part.equals(")"))
                                    {
                                        if (tokens <= 1)
                                            keep = x + 2;
                                        else // keep multiple tokens
                                        {
                                            parts.set(keep++, (val < 0 ? "-" : "+"));
                                            parts.set(keep++, String.valueOf(Math.abs(val)));
                                            for (int z = x - 1; z >= keep; z--)
                                                parts.remove(z);
                                            x = keep;
                                        }
                                        tokens = 0; val = 0;
                                    }
                                    else
                                    {
                                        // Numbers fold left to right from a val of 0, with no
                                        // operator precedence. Division is integer division and is
                                        // skipped for a divisor of zero or less; a skipped divisor
                                        // is not counted.
                                        int temp = UiUtils.parseIntOrZero(part);
                                        opcode = parts.get(x);
                                        if (opcode.equals("/"))
                                        {
                                            if (temp > 0)
                                            {
                                                val = val / temp;
                                                tokens++;
                                            }
                                        }
                                        else
                                        {
                                            if (opcode.equals("*"))
                                                val *= temp;
                                            else if (opcode.equals("-"))
                                                val -= temp;
                                            else
                                                val += temp;
                                            tokens++;
                                        }
                                    }
                                }
                                // Skips the operand just read, so the loop's increment lands on
                                // the next operator.
                                x++;
                            }
                        }
                        // A run still open at the end with two or more numbers is written into
                        // keep and keep+1, and everything after it is removed. [+,2,+,1d6,+,3,+,4]
                        // ends as [+,2,+,1d6,+,7].
                        if (tokens > 1)
                        {
                            parts.set(keep++, (val >= 0 ? "+" : "-"));
                            parts.set(keep++, String.valueOf(Math.abs(val)));
                            for (int z = parts.size() - 1; z >= keep; z--)
                                parts.remove(z);
                        }
                        // Joins the parts, dropping a '+' at the very start and one right after
                        // each '('. [+,2,+,1d6,+,7] becomes "2+1d6+7", and "(+1d6)" becomes
                        // "(1d6)".
                        if (parts.size() > 0)
                        {
                            exp = new StringBuilder();
                            first = true;
                            for (String part : parts)
                            {
                                boolean add = first == false;
                                if (first)
                                {
                                    first = false;
                                    opcode = part;
                                    if (opcode.equals("+"))
                                        add = false;
                                    else
                                        add = true;
                                }
                                if (add)
                                {
                                    exp.append(part);
                                    if (part.equals("("))
                                        first = true;
                                }
                            }
                            return exp.toString();
                        }
                    }
                }
            }
        }
        return "0";
    }

    /**
     * Kinds of token append tells apart, both for the inserted text and for the end of the
     * current text.
     */
    private enum InsertKind { INS_NUM, INS_OP, INS_P_O, INS_P_C, INS_D, INS_DX, INS_W, INS_O, INS_BONUS, INS_TEMP }

    /**
     * Holds the editing form that append and trimTrailing change. toParseable maps its 'n' to 'd'
     * and its 'x' to '*' for evaluate.
     */
    private String text;

    public DiceExpression()
    {
        this("");
    }

    public DiceExpression(String expression)
    {
        text = expression;
    }

    /**
     * Removes the last piece of the text by scanning back through the last token. A 'd' or '%'
     * cuts the text there, so "2d6+1d8" becomes "2d6+1" and "3+%1" becomes "3+". If an operator,
     * parenthesis or 'n' comes first, or no marker is found, only the last character goes: "2d6+"
     * becomes "2d6" and "12" becomes "1".
     */
    public void trimTrailing()
    {
        int a, len = text.length();
        if (len > 0)
        {
            a = len - 1;
            int pos = a;
            char ch;
            while (pos >= 0)
            {
                ch = text.charAt(pos);
                if (ch == 'd' || ch == '%')
                {
                    a = pos;
                    break;
                }
                if (ch == '+' || ch == '-' || ch == '/' || ch == '*' || ch == '(' || ch == ')' ||
                        ch == 'n')
                    break;
                pos--;
            }
            text = text.substring(0, a);
        }
    }

    public String toParseable()
    {
        return text.replace("n", "d").replace("x", "*");
    }

    /**
     * Unlike toDisplay, fills %9 with the character's current HP.
     */
    public String displayFor(Stats c)
    {
        return DiceExpression.replaceSymbols(text, c);
    }

    public String getText()
    {
        return text;
    }

    /**
     * Merges an inserted token into the text based on the kind of expr and the kind of token the
     * text ends with. The same die again raises its count, and a new operator replaces a trailing
     * one. A T term after an operator replaces that operator with '+'. A number before a die
     * becomes the die's count, and a bare 'n' takes the size of a following die. A number, die or
     * '(' after a closing parenthesis gets an implied '*'.
     */
    public void append(String expr)
    {
        String x2;
        int a, len;
        String mod;
        // Empty input is ignored and empty text is simply replaced, so the scans below always have
        // a last character.
        if (expr.length() == 0)
            return;
        if (text.length() == 0)
        {
            text = expr;
            return;
        }
        InsertKind insert = InsertKind.INS_NUM;
        InsertKind ending = InsertKind.INS_NUM;
        char ch;
        // The first marker found in expr decides its kind, in the order d, n, w, o, %, T. A
        // leading operator or parenthesis is checked only after that, so "+1d6" counts as a die.
        ch = expr.charAt(0);
        if (expr.contains("d"))
            insert = InsertKind.INS_D;
        else if (expr.contains("n"))
            insert = InsertKind.INS_DX;
        else if (expr.contains("w"))
            insert = InsertKind.INS_W;
        else if (expr.contains("o"))
            insert = InsertKind.INS_O;
        else if (expr.contains("%"))
            insert = InsertKind.INS_BONUS;
        else if (expr.contains("T"))
            insert = InsertKind.INS_TEMP;
        else if (ch == '+' || ch == '-' || ch == '/' || ch == '*')
            insert = InsertKind.INS_OP;
        else if (ch == '(')
            insert = InsertKind.INS_P_O;
        else if (ch == ')')
            insert = InsertKind.INS_P_C;
        len = text.length() - 1;
        a = len;
        // last token of the text, or the whole text when it has no operator
        x2 = text;
        ch = text.charAt(a);
        if (ch == '+' || ch == '-' || ch == '/' || ch == '*')
            ending = InsertKind.INS_OP;
        else if (ch == '(')
            ending = InsertKind.INS_P_O;
        else if (ch == ')')
            ending = InsertKind.INS_P_C;
        else
        {
            // Walks back to the start of the last token. Each marker met overwrites ending, so the
            // marker nearest the token start decides, and a ends at the token start.
            while (a >= 0)
            {
                ch = text.charAt(a);
                if (ch == 'd')
                    ending = InsertKind.INS_D;
                else if (ch == 'n')
                    ending = InsertKind.INS_DX;
                else if (ch == 'w')
                    ending = InsertKind.INS_W;
                else if (ch == 'o')
                    ending = InsertKind.INS_O;
                else if (ch == '%')
                    ending = InsertKind.INS_BONUS;
                else if (ch == 'T')
                    ending = InsertKind.INS_TEMP;
                else if (ch == '+' || ch == '-' || ch == '/' || ch == '*' || ch == '(' ||
                        ch == ')')
                {
                    x2 = text.substring(a + 1);
                    break;
                }
                a--;
            }
            a++;
        }
        String subbed = "";
        // When both sides are the same die kind and the sizes match, the count goes up by one, so
        // "3+2d6" with "1d6" becomes "3+3d6". Two bare 'n' dice both read -1 and also match.
        // Different sizes are joined with '+'.
        if ((insert == InsertKind.INS_D && ending == InsertKind.INS_D) ||
            (insert == InsertKind.INS_DX && ending == InsertKind.INS_DX))
        {
            String use = "d";
            if (insert == InsertKind.INS_DX)
                use = "n";
            int b = x2.indexOf(use);
            mod = x2.substring(b + 1);
            int sz = !mod.isEmpty() ? UiUtils.parseIntOrZero(mod) : -1;
            String add = expr.substring(expr.indexOf(use) + 1);
            int plus = !add.isEmpty() ? UiUtils.parseIntOrZero(add) : -1;
            if (plus == sz)
            {
                int del = Math.abs(UiUtils.parseIntOrZero(x2.substring(0, b)));
                subbed = text.substring(0, a) + Integer.toString(del + 1) + x2.substring(b);
            }
            else
                subbed = text + "+" + expr;
        }
        else if ((insert == InsertKind.INS_TEMP && ending == InsertKind.INS_TEMP) ||
                (insert == InsertKind.INS_W && ending == InsertKind.INS_W) ||
                (insert == InsertKind.INS_O && ending == InsertKind.INS_O))
        {
            // The same T, main-hand or off-hand term again raises the count before its marker by
            // one, so "1w" with "1w" becomes "2w".
            int b, k;
            String eval;
            if (insert == InsertKind.INS_TEMP)
                b = x2.indexOf("T");
            else if (insert == InsertKind.INS_W)
                b = x2.indexOf("w");
            else
                b = x2.indexOf("o");
            k = Math.abs(UiUtils.parseIntOrZero(x2.substring(0, b)));
            eval = x2.substring(b);
            subbed = text.substring(0, a) + Integer.toString(k + 1) + eval;
        }
        else if (insert == InsertKind.INS_TEMP && ending == InsertKind.INS_OP)
            subbed = text.substring(0, len) + "+" + expr;
        else if (insert == InsertKind.INS_OP && ending == InsertKind.INS_OP)
            subbed = text.substring(0, len) + expr;
        else if (insert == InsertKind.INS_P_O)
        {
            // After a number, die, bare die or closing parenthesis, '(' gets an implied '*', so
            // "2" becomes "2*(". After an operator or '(', the default below appends it.
            if (ending == InsertKind.INS_NUM || ending == InsertKind.INS_D ||
                    ending == InsertKind.INS_DX || ending == InsertKind.INS_P_C)
                subbed = text + "*(";
        }
        else if (insert == InsertKind.INS_P_C)
        {
            // b starts at 1; each '(' met while scanning back lowers it and each ')' raises it.
            // Reaching 0 means an unclosed '(' exists, and the default appends ')'. With none, the
            // whole text is wrapped instead: "2+3" becomes "(2+3)", while "(2+3" becomes "(2+3)"
            // by appending.
            int b = 1;
            a = len;
            while (a >= 0)
            {
                ch = text.charAt(a);
                if (ch == '(')
                {
                    b--;
                    if (b < 1)
                        break;
                }
                else if (ch == ')')
                    b++;
                a--;
            }
            if (b > 0)
                subbed = "(" + text + ")";
        }
        else if (ending == InsertKind.INS_NUM)
        {
            // A plain number becomes the count of the inserted term by dropping expr's first
            // character, so "3" with "1d6" becomes "3d6".
            if (insert == InsertKind.INS_D || insert == InsertKind.INS_DX || insert == InsertKind.INS_W
                    || insert == InsertKind.INS_O || insert == InsertKind.INS_TEMP)
                subbed = text + expr.substring(1);
        }
        else if (ending == InsertKind.INS_DX)
        {
            // sz is 0 for a bare 'n'. A bare die keeps its count and takes the inserted die's
            // size, so "2n" with "1d8" becomes "2d8"; a sized 'n' die is joined with '+' instead.
            // A number falls to the default and extends the size, so "2n" with "8" gives "2n8".
            int b = x2.indexOf("n");
            int sz = (x2.length() == b + 1) ? 0 : UiUtils.parseIntOrZero(x2.substring(b + 1));
            if (insert == InsertKind.INS_D)
            {
                // a bare "n" die takes the size of the inserted die
                if (sz == 0)
                {
                    int size = UiUtils.parseIntOrZero(expr.substring(expr.indexOf("d") + 1));
                    int count = Math.abs(UiUtils.parseIntOrZero(x2.substring(0, b)));
                    subbed = text.substring(0, a) + Integer.toString(count) + "d" + Integer.toString(size);
                }
                else
                    subbed = text + "+" + expr;
            }
            else if (insert == InsertKind.INS_OP)
            {
                if (sz == 0)
                    subbed = text + expr;
            }
            else if (insert != InsertKind.INS_NUM)
                subbed = text + "+" + expr;
        }
        else if (ending == InsertKind.INS_D || ending == InsertKind.INS_W ||
                ending == InsertKind.INS_O || ending == InsertKind.INS_BONUS ||
                ending == InsertKind.INS_TEMP)
        {
            // After a die, weapon, bonus or T term, anything but an operator is joined with '+',
            // so "1w" with "3" becomes "1w+3". An operator falls to the default and is appended.
            if (insert != InsertKind.INS_OP)
                subbed = text + "+" + expr;
        }
        else if (ending == InsertKind.INS_P_C && (insert == InsertKind.INS_NUM ||
                insert == InsertKind.INS_D || insert == InsertKind.INS_DX ||
                insert == InsertKind.INS_P_O))
            subbed = text + "*" + expr;
        // Pairings with no rule, such as a number after a number, are concatenated.
        if (subbed.length() == 0)
            subbed = text + expr;
        text = subbed;
    }

    public void setText(String expr)
    {
        text = expr;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
