// Stand-in for the billing SDK's CharkhonePaymentF: init() sets up nothing, so nothing is ever bought or paid.
package net.melsafen.jhub;

public class CharkhonePaymentF {

    public static void init() {
    }
}
