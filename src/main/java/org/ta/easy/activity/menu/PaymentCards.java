package org.ta.easy.activity.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.Event_AlertDialog;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.api.utils.Utility;
import org.ta.easy.queries.payment.rivhit.RivhitCardAvailable;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;
import org.ta.easy.queries.payment.wayforpay.QueryCardMenage;
import org.ta.easy.queries.payment.wayforpay.QueryCards;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerCardsListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

/**
 * The rider's saved cards, from the drawer: the list as on the payment screen, with the row menu
 * to make a card the default or delete it, and a button to add a card. A Rivhit company adds the
 * card on ViewPayCard with the parameters the server gives (request 777); any other company binds
 * it on the WayForPay form (request 7771, or 314 when WfpQuery opens Cr_WebActivity itself).
 */
public class PaymentCards extends BaseActivity implements OnRecyclerViewMenuListener {

    /**
     * id_payment_sys of Rivhit. Inferred: the code names 1 (Braintree), 3 (WayForPay),
     * 4 (Paystack) and 6 (WayForPay form without a body), not Rivhit.
     */
    public static final int PAYMENT_SYS_RIVHIT = 2;

    /**
     * Request code of Cr_WebActivity when WfpQuery opens it (server API 56 and up).
     */
    private static final int WEB_CODE_OK = 314;

    private RecyclerCardsListAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_payment_cards;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new RecyclerCardsListAdapter(this, false);
        mAdapter.setOnRecyclerViewMenuListener(this);
        StatefulRecyclerView rv = findViewById(R.id.list);
        rv.setEmptyView(findViewById(R.id.empty_view));
        rv.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));
        rv.setLayoutManager(mAdapter.getLayoutManager());
        rv.setAdapter(mAdapter);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRequestCards(mAdapter);
            }
        });

        set_buttons(findViewById(R.id.btn_Cardadd), TaxiService.getInstance().getBrandColor());
        findViewById(R.id.btn_Cardadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded whenever the screen shows again, also on return from the card forms.
        getRequestCards(mAdapter);
    }

    /**
     * Both callbacks stop the swipe spinner, so a failed load never leaves it spinning.
     */
    private void getRequestCards(final RecyclerCardsListAdapter adapter) {
        // Options is built anew on each load, from the TaxiService and Customer instances current
        // at that moment.
        new QueryCards(new Options(TaxiService.getInstance(), Customer.getInstance()), new QueryCards.OnWfpCardsListener() {
            @Override
            public void onSuccess(List<Cards> cardsList) {
                // The adapter gets the whole new list; the empty view set on the list shows when
                // it has no rows.
                adapter.setDataChanged(cardsList);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(final Exception ex) {
                Toasty.error(getApplicationContext(), ex.getMessage()).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void addCard() {
        // The payment system is read when the button is tapped, so a company switch since onCreate
        // is honoured.
        if (getCurrentSettings().getIdPaymentSys() == PAYMENT_SYS_RIVHIT) {
            addRivhitCard();
            return;
        }
        // As on the payment screen, the card notices (event 3) come first, one after another,
        // and the form opens after the last one is confirmed.
        List<EventNotification> events = TaxiService.getInstance().getES(3, PaymentCards.this);
        // With no card notices the WayForPay form opens at once.
        if (events.size() != 0)
            showCardNotice(events, 0);
        else
            new WfpSdkWrapper(PaymentCards.this, new Options(TaxiService.getInstance(), Customer.getInstance()));
    }

    /**
     * Confirming a notice stores its state the way TaxiService.getES reads it ("event_" and
     * "event_data" plus its id in "PERSISTANT_STORAGE_NAME") before the next one shows.
     */
    private void showCardNotice(final List<EventNotification> events, final int index) {
        final Event_AlertDialog dialog = new Event_AlertDialog(PaymentCards.this, events.get(index));
        dialog.create();
        dialog.getBut1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventNotification event = events.get(index);
                SharedPreferences.Editor editor = getSharedPreferences("PERSISTANT_STORAGE_NAME", MODE_PRIVATE).edit();
                // The keys carry the notice id. For notice 12 they are "event_12", holding the
                // reusable flag, and "event_data12", holding updated_at as a long.
                editor.putBoolean("event_" + event.getId(), event.getReusable());
                editor.putLong("event_data" + event.getId(), Utility.getDate(event.getUpdatedAt()));
                editor.apply();
                // The current dialog closes before the next one is built, so only one notice is
                // ever on screen.
                dialog.close();

                // With three notices, indexes 0 and 1 open the next one; confirming index 2 opens
                // the form.
                if (index < events.size() - 1)
                    showCardNotice(events, index + 1);
                else
                    new WfpSdkWrapper(PaymentCards.this, new Options(TaxiService.getInstance(), Customer.getInstance()));
            }
        });
    }

    /**
     * With a Rivhit card on file the server answers status 1 and the list is only reloaded;
     * otherwise its token and verification id go to ViewPayCard.
     */
    private void addRivhitCard() {
        new RivhitCardAvailable(new RivhitCardAvailable.OnCardAvailableListener() {
            @Override
            public void onCheck() {
                // The spinner runs while the server checks for a Rivhit card. Every other callback
                // ends it, onSuccess through getRequestCards.
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onSuccess() {
                getRequestCards(mAdapter);
            }

            @Override
            public void onCardEmpty(RivhitCustomParameter params) {
                swipeRefreshLayout.setRefreshing(false);
                Intent intent = new Intent(PaymentCards.this, ViewPayCard.class)
                        .putExtra(ViewPayCard.BUNDLE_RIVHITPAY, params);
                // This request code is the one that onActivityResult matches to read ViewPayCard's
                // boolean result.
                startActivityForResult(intent, ViewPayCard.RIVHIT_CODE_OK);
            }

            @Override
            public void onError(ServerFails fail) {
                swipeRefreshLayout.setRefreshing(false);
                fail.getWhichOne(getBaseContext());
            }
        });
    }

    /**
     * Each card form reports in its own way: WebPayCard a WFPayCardActivityResult text, ViewPayCard
     * a PayCardActivityResult boolean (both with RESULT_OK), Cr_WebActivity only the result code.
     * A bound card reloads the list; a failed one shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A form closed with back may return no Intent at all, so the extras are read only when
        // there is one.
        Bundle extras = data != null ? data.getExtras() : null;
        boolean added;
        switch (requestCode) {
            case WfpSdkWrapper.REQUEST_CODE:
                // The "" default makes a missing result compare unequal instead of null.
                added = resultCode == RESULT_OK && extras != null
                        && WebPayCard.WAY_FOR_PAY_SUCCESS.equals(extras.getString(WebPayCard.BUNDLE_RESULT, ""));
                break;
            case ViewPayCard.RIVHIT_CODE_OK:
                added = resultCode == RESULT_OK && extras != null
                        && extras.getBoolean(ViewPayCard.BUNDLE_RESULT, false);
                break;
            case WEB_CODE_OK:
                // Cr_WebActivity returns no extras, so RESULT_OK alone counts as a bound card.
                added = resultCode == RESULT_OK;
                break;
            // Results for any other request code are left alone, with no reload and no toast.
            default:
                return;
        }

        // A cancelled form also leaves added false and shows card_not_added.
        if (added)
            getRequestCards(mAdapter);
        else
            Toasty.error(getBaseContext(), R.string.card_not_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * As on the payment screen: position is read again when the delete dialog is confirmed.
     */
    @Override
    public void onMenuItemClick(View view, final int position, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_default:
                // Making a card the default needs no confirmation; only delete asks first.
                setCardManage(mAdapter.getItem(position), QueryCardMenage.Action.DEFAULT, mAdapter);
                break;
            case R.id.menu_delete:
                new AlertDialog
                        .Builder(PaymentCards.this)
                        .setMessage(R.string.payment_card_will_be_deleted)
                        .setTitle(R.string.remove_card)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                setCardManage(mAdapter.getItem(position), QueryCardMenage.Action.DELETE, mAdapter);
                            }
                        })
                        .create()
                        .show();
                break;
        }
    }

    /**
     * A new default card is remembered as the one to charge; after a delete the list is only
     * reloaded.
     */
    private void setCardManage(final Cards cards, final QueryCardMenage.Action action, final RecyclerCardsListAdapter adapter) {
        new QueryCardMenage(new Options(TaxiService.getInstance(), Customer.getInstance()), cards.getId(), action, new QueryCardMenage.OnWfpSetDefaultListener() {
            @Override
            public void onSuccess() {
                // The card number is stored as the one to charge, not the card id.
                if (action == QueryCardMenage.Action.DEFAULT)
                    TaxiService.getInstance().setCard_default(cards.getCardNumber());
                getRequestCards(adapter);
            }

            @Override
            public void onError(final Exception ex) {
                // On failure the list is not reloaded and keeps its current rows.
                Toasty.error(getApplicationContext(), ex.getMessage()).show();
            }
        });
    }
}
