/*
 * Only one of the two fields is set, by the constructor used. run checks ordersActivity first and
 * otherwise calls the static requestOrders with activity. It runs on the Timer's thread, not the
 * UI thread.
 */
package unnamed;

import java.util.TimerTask;

import telsanix.activity.OrdersSquareActivity;
import telsanix.activity.OrdersSquareActivity2;

/**
 * The periodic refresh of an open orders list: OrdersSquareActivity loads its district's list
 * again from the web server, OrdersSquareActivity2 asks the dispatch server again ("getorders:").
 */
public class OrdersRefreshTask extends TimerTask {

    public OrdersSquareActivity ordersActivity;
    public OrdersSquareActivity2 activity;

    public OrdersRefreshTask(OrdersSquareActivity ordersActivity) {
        this.ordersActivity = ordersActivity;
    }

    public OrdersRefreshTask(OrdersSquareActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (ordersActivity != null) {
            ordersActivity.refreshOrders();
        } else {
            OrdersSquareActivity2.requestOrders(activity);
        }
    }
}
