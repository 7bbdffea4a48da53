/*
 * Stand-in for the SMS billing service that the game buys props through (outside code, not
 * rebuilt here). It charges nothing and answers unpaid; only a test's own call to setPaid makes
 * it answer paid.
 */
package com.sms.billing;

public final class SmsBilling {
    public interface Listener {
        void onResult(int propId, boolean paid);
    }

    private static boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void buyProp(int propId, Listener listener) {
        listener.onResult(propId, paid);
    }
}
