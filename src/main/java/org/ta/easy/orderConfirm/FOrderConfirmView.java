/*
 * Lists what the order confirmation screen offers its presenter: reading and replacing the Order
 * being confirmed, and filling fields such as the comment, tariff name, bonus range, pre-order
 * time and address list. It also shows the calculated price and distance or a calculation error,
 * limits a proposed price to a minimum and maximum with a step, and toggles card payment and
 * progress indicators. It opens a date picker that reports back to a PresenterOrderConfirm, and
 * doOrderAction tells the screen whether the order opened or failed.
 */
package org.ta.easy.orderConfirm;

import java.util.List;

import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiServiceTariffs;

public interface FOrderConfirmView {
    Order getOrder();

    void doInsertCommentToField(String comment);

    void doFillTariffName(TaxiServiceTariffs.Tariff currencyTariff);

    void doPayCheckEnabled(String bonusMsg);

    void doCallAddNewCard();

    void doInsertBonusToField(double discountMin, double discountMax, double minCostDiscountOrder, double discountPlan);

    void doHideUsesVisa(Boolean isUse);

    void doSwitchVisibilityProgressBar(int visibility);

    void doInsertCalculateInformation(boolean isDist, boolean summaryLayoutLY, double price, String priceText, double distance, String distanceText);

    void setProgressDialogActive(boolean active, String msg);

    void get_pr_tar(Order order);

    void doDatePickerShow(PresenterOrderConfirm presenterOrderConfirm, int year, int month, int day);

    void doPreOrderFieldVisible(int visibility);

    void doInsertPreOrderToField(PreOrderTime dateTime);

    void doUpdateAddressList(List<AddressPush> addresses);

    void setProposePrice(final OrderActivity.ProposePrice proposePrice);

    void update_additional_text();

    void setOrder(Order order);

    void doProposePriceLimit(boolean summaryLayoutLY, double min_cost, double max_cost, double cost, double proposePriceStep);

    void doCardDefaultSelected();

    void doCardPaymentNeed(boolean need_card_payment);

    void doCalculationDistanceError();

    void doOrderAction(OrderAction orderAction);

    enum OrderAction {
        OPEN_ORDER,
        FAIL_ORDER,
    }
}
