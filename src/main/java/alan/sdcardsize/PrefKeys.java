/*
 * Holds the SharedPreferences key strings that TestActivity reads for storage location, test
 * percentage, reserved megabytes and screen wake behaviour.
 */
package alan.sdcardsize;

public class PrefKeys {
    static String storeKey = "store_location";
    static String percentKey = "percentage_to_test";
    public static String reservedKey = "mb_reserved";
    static String keepScreenKey = "static String keep_screen_on"; 
    static String emptyKey = "is_empty";
    static String riskKey = "own_risk";
    static String damageKey = "can_damage";
}
