package unnamed;

import java.util.ArrayList;

import telsanix.spectehnika.OrderAdressActivity;

/**
 * Passes the address list to showResults with its type (0 streets, 1 houses, 2 entrances). Any
 * exception is logged, not rethrown.
 */
public class HouseListUpdate implements Runnable {

    public final ArrayList addresses;
    public final OrderAdressActivity activity;
    public final int type;

    public HouseListUpdate(OrderAdressActivity activity, ArrayList addresses, int type) {
        this.activity = activity;
        this.type = type;
        this.addresses = addresses;
    }

    @Override
    public void run() {
        try {
            activity.showResults(this.addresses, type);
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.newBuilder(" "), "toast");
        }
    }
}
