/*
 * Checks the formula parser both on its own and through the dice layer that rewrites rolls. value
 * and reason wrap this package's DiceExpression.parse, returning the evaluated number or the
 * message of the DiceParseException. The dice layer's class of the same name is always written out
 * in full. fighter and weapon build a character whose scores, class level and two weapon dice feed
 * the %-codes and weapon letters. The tests cover precedence and associativity, comparisons,
 * logic, conditionals, functions, error messages, and how rolls are displayed, summed and
 * rewritten.
 */
package com.belvatix.fightclub5.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvatix.fightclub5.character.Character;
import com.belvatix.fightclub5.character.CharacterClass;
import com.belvatix.fightclub5.character.Item;
import com.belvatix.fightclub5.character.Stats;
import com.belvatix.fightclub5.dice.DiceExpression.ExpressionInput;
import com.belvatix.fightclub5.dice.DiceExpression.RollResult;

import org.junit.Test;

/** The formula parser (expr) and the dice layer that feeds it every roll (dice/DiceExpression). */
public class ParserTest {
    static double value(String formula) throws DiceParseException {
        return DiceExpression.parse(formula).value();
    }

    static String reason(String formula) {
        try {
            DiceExpression.parse(formula);
        } catch (DiceParseException e) {
            return e.getReason();
        }
        // Reached only when parsing succeeded. fail throws, so the return below never runs.
        fail("parsed: " + formula);
        return null;
    }

    /** STR 14 (+2), DEX 16 (+3), INT 12 (+1), level 5 (proficiency +3), a d8 main-hand and d6 off-hand weapon. */
    static Character fighter() {
        Character c = new Character();
        // Modifiers follow (score / 2) - 5, so 14 gives +2, 16 gives +3 and 12 gives +1.
        c.abilityScores = new Integer[]{14, 16, 12, 12, 13, 10};
        CharacterClass fighter = new CharacterClass();
        fighter.level = 5;
        c.classes.add(fighter);
        c.items.add(weapon("1d8", Item.Slot.ONE_HAND));
        c.items.add(weapon("1d6", Item.Slot.OFF_HAND));
        return c;
    }

    static Item weapon(String dice, Item.Slot slot) {
        Item item = new Item();
        item.type = Item.ItemType.WEAPON_MELEE;
        // Only the one-handed damage is set. The slot decides which weapon letter, w or o, picks
        // this die up.
        item.oneHandedDamage = dice;
        item.slot = slot;
        return item;
    }

    @Test
    public void precedenceAssociativityAndSigns() throws Exception {
        // Multiplication binds first: 3*4 = 12, then 2+12 = 14.
        assertEquals(14, value("2+3*4"), 0);
        assertEquals(20, value(" ( 2 + 3 ) * 4 "), 0);
        // Subtraction groups from the left: (8-5)-2 = 1, not 8-(5-2) = 5.
        assertEquals(1, value("8-5-2"), 0);
        assertEquals(2.5, value("10/4"), 0);
        // The × and ÷ signs act as * and /: 7×2 = 14, then 14÷4 = 3.5.
        assertEquals(3.5, value("7\u00d72\u00f74"), 0);
        // Power groups from the right: 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
        assertEquals(512, value("2^3^2"), 0);
        // Unary minus applies after the power: -(2^2) = -4.
        assertEquals(-4, value("-2^2"), 0);
        // The second minus is unary, so this is 10-(-5) = 15.
        assertEquals(15, value("10--5"), 0);
        assertEquals(0.5, value(".5"), 0);
        // Division is floating point, so dividing by zero gives infinity rather than an exception.
        assertTrue(Double.isInfinite(value("1/0")));
    }

    @Test
    public void comparisonsLogicConditionalsAndFunctions() throws Exception {
        assertEquals(1, value("3<=3"), 0);
        assertEquals(0, value("2<>2"), 0);
        assertEquals(1, value("2=2"), 0);
        assertEquals(0, value("1+1>2"), 0);
        // && binds tighter than ||: (1&&0)||1 = 0||1 = 1.
        assertEquals(1, value("1&&0||1"), 0);
        assertEquals(1, value("!0"), 0);
        // ! gives 0 for any non-zero operand and 1 for zero.
        assertEquals(0, value("!3"), 0);
        assertEquals(10, value("2>1 ? 10 : 20"), 0);
        // The conditional groups from the right: 0 ? 1 : (0 ? 2 : 3) evaluates to 3.
        assertEquals(3, value("0 ? 1 : 0 ? 2 : 3"), 0);
        assertEquals(5, value("max(1,5,3)"), 0);
        // Function names are matched regardless of case.
        assertEquals(2, value("MIN(4,2)"), 0);
        assertEquals(Math.PI / 4, value("atan2(1,1)"), 1e-12);
    }

    @Test
    public void malformedFormulasGiveTheReason() {
        // An empty formula is reported as a missing operand, not evaluated as zero.
        assertEquals("Missing operand", reason(""));
        assertEquals("Missing operand", reason("1+"));
        assertEquals("Missing operand", reason("*3"));
        assertEquals("Missing ')'", reason("(1+2"));
        assertEquals("Unexpected ')'", reason("1+2)"));
        assertEquals("Unexpected ')'", reason("()"));
        // Two numbers side by side, with no operator between them, are refused at the second one.
        assertEquals("Unexpected '3'", reason("2 3"));
        assertEquals("Unexpected '#'", reason("#"));
        assertEquals("Bad number '1..2'", reason("1..2"));
        // This parser knows no dice notation, so d6 is read as an unknown name.
        assertEquals("Unknown name 'd6'", reason("d6"));
        // A function name must be followed by '('.
        assertEquals("Unexpected '1'", reason("max 1"));
        // max refuses a single argument, while three are accepted in the test above.
        assertEquals("Wrong number of arguments to max", reason("max(1)"));
        assertEquals("Missing ':'", reason("1 ? 2"));
    }

    @Test
    public void rollsPutInTheCharactersStatsAndWeaponDice() {
        Character c = fighter();
        // The maximum of 25 is 20 + 2 + 3: the d20 at its highest, with %1 resolving to 2 and %8
        // to 3. The display shows the die in parentheses, followed by the two numbers.
        RollResult r = com.belvatix.fightclub5.dice.DiceExpression.rollRange(new ExpressionInput("1d20+%1+%8", c));
        assertTrue(r.hasDice);
        assertEquals(25, (int) r.maximum);
        assertTrue(r.display, r.display.matches("\\((\\d+)\\) \\+ 2 \\+ 3"));
        // rolled is the die value read back from the display, plus 5.
        assertEquals(Integer.parseInt(r.display.replaceAll("\\((\\d+)\\).*", "$1")) + 5, (int) r.rolled);

        // Traced through the expected display: %2 is 3, %4 is 1, %10 is 2 and %7 is 5. With no
        // dice, both rolled and maximum are (3-1)×2+5 = 9.
        r = com.belvatix.fightclub5.dice.DiceExpression.rollRange(new ExpressionInput("(%2-%4)*%10+%7", c));
        assertFalse(r.hasDice);
        assertEquals("(3 - 1) \u00d7 2 + 5", r.display);
        assertEquals(9, (int) r.rolled);
        assertEquals(9, (int) r.maximum);

        // resolve rewrites the formula as text: %1 becomes 2 and is folded with 3 into 5, while
        // the dice stay as written.
        assertEquals("1d8+5", com.belvatix.fightclub5.dice.DiceExpression.resolve(new ExpressionInput("1d8+%1+3", c)));
        // w and o take the main-hand d8 and the off-hand d6, keeping the count in front, so 2w
        // becomes 2d8.
        assertEquals("2d8+1d6", com.belvatix.fightclub5.dice.DiceExpression.resolve(new ExpressionInput("2w+1o", c)));
        // A constant in parentheses is folded too: (3+5) becomes 8.
        assertEquals("8+1d6", com.belvatix.fightclub5.dice.DiceExpression.resolve(new ExpressionInput("(3+5)+1d6", c)));
        // Only a Character has weapons, level and proficiency: plain stats give abilities alone.
        Stats monster = new Stats();
        monster.abilityScores = new Integer[]{18, 10, 10, 10, 10, 10};
        // Without a weapon, w falls back to 1d4. %1 from strength 18 gives 4, and %8 adds nothing.
        assertEquals("1d4+4", com.belvatix.fightclub5.dice.DiceExpression.resolve(new ExpressionInput("1w+%1+%8", monster)));
        // Constants fold only within each run between dice: 1+2 before the die becomes 3, and 3+4
        // after it becomes 7.
        assertEquals("3+1d6+7", com.belvatix.fightclub5.dice.DiceExpression.resolve(new ExpressionInput("1+2+1d6+3+4", c)));
        // A run can fold to a negative number: 1-2 becomes -1.
        assertEquals("-1+1d6", com.belvatix.fightclub5.dice.DiceExpression.resolve(new ExpressionInput("1-2+1d6", c)));
        // A dangling operator at either end is dropped before parsing.
        assertEquals(5, (int) com.belvatix.fightclub5.dice.DiceExpression.rollRange(new ExpressionInput("+5-", null)).rolled);
        // No character is needed when the formula holds no codes, so null is passed.
        assertEquals(5, (int) com.belvatix.fightclub5.dice.DiceExpression.rollRange(new ExpressionInput("5*", null)).rolled);
    }
}
