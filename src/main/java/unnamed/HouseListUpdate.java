package unnamed;

import java.util.ArrayList;

import telsanix.spectehnika.OrderAdressActivity;

/**
 * Passes the address list to showResults with mode 1. Any exception is logged, not rethrown.
 */
public class HouseListUpdate implements Runnable {

    public final ArrayList addresses;
    public final OrderAdressActivity activity;

    public HouseListUpdate(OrderAdressActivity activity, ArrayList addresses) {
        this.activity = activity;
        this.addresses = addresses;
    }

    @Override
    public void run() {
        try {
            activity.showResults(this.addresses, 1);
        } catch (Exception e) {
            UnnamedTextUtilities.logError(e, UnnamedTextUtilities.newBuilder(" "), "toast");
        }
    }
}
