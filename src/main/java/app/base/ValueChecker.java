/*
 * Both constructors always throw, so neither an int nor a boolean argument lets construction
 * finish.
 */
package app.base;

public class ValueChecker {
    int total;

    public ValueChecker(int value) {
        if (value < 0) throw new RuntimeException("<0");
        if (value == 0) total = 1 / value;
        // Integer division: for value 3, 1/(3-1) is 0 and 1/(3-2) is 1, then 1/(3-3) throws
        // ArithmeticException; every value from 1 to 10 meets a zero divisor in one of these
        // lines.
        total = total + 1 / (value - 1);
        total = total + 1 / (value - 2);
        total = total + 1 / (value - 3);
        total = total + 1 / (value - 4);
        total = total + 1 / (value - 5);
        total = total + 1 / (value - 6);
        total = total + 1 / (value - 7);
        total = total + 1 / (value - 8);
        total = total + 1 / (value - 9);
        total = total + 1 / (value - 10);

        if (value > 10) throw new RuntimeException(">10");
    }

    public ValueChecker(boolean condition) {
        if (!condition) throw new RuntimeException("false");
        if (condition) throw new RuntimeException("true");
    }
}
