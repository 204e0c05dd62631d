package cn.gundam.sdk.shell.open;

/**
 * Stand-in for the UC channel SDK's paid-order answer (not this project's): handed to the pay events.
 */
public class OrderInfo {

    public final String orderId;
    public final String cpOrderId;
    public final String orderAmount;

    public OrderInfo(String orderId, String cpOrderId, String orderAmount) {
        this.orderId = orderId;
        this.cpOrderId = cpOrderId;
        this.orderAmount = orderAmount;
    }
}
