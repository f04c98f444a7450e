/*
 * Shows the payment types as a single-choice list inside a payment type dialog and keeps the
 * choice in TaxiService. A tap on a row that is not chosen looks up pending notifications for that
 * payment type. With none, the row becomes the choice at once; otherwise CreateAlert11 shows the
 * notifications one after another and applies the choice only after the last is confirmed.
 * currentSelect is shared by every row's listener and by CreateAlert11, and each change to it is
 * followed by notifyDataSetChanged so that all rows redraw their checked state. The second button
 * of a two-button notification closes payTypeDialog without changing the choice.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.Event_AlertDialog;
import org.ta.easy.bd.Event_AlertDialog2;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Utility;

public class Adapter_dialog_type_list extends RecyclerView.Adapter<Adapter_dialog_type_list.ViewHolder> {

    private final LayoutInflater mInflater;
    ArrayList<String> pay_type = new ArrayList();
    int currentSelect = 0;
    Context ctx;
    HashMap<Integer, String> mTarifName;
    boolean vis;
    String pay_cashless_string, pay_card_string, pay_cash_string;
    AlertDialog payTypeDialog;
    public Adapter_dialog_type_list(ArrayList<String> pay_type, Context context,boolean vis,AlertDialog payTypeDialog) {
        // Starts from the choice saved in TaxiService, so reopening the dialog checks the row
        // chosen last time.
        this.currentSelect = TaxiService.getInstance().get_New_dialog_type_pay();
        mInflater = LayoutInflater.from(context);
        this.pay_type = pay_type;
        this.vis=vis;
        ctx=context;

        // Lowers only the first letter of each resource text, e.g. "Cash" becomes "cash". A row
        // matches when its whole text, lowercased, equals this, so a match also needs the rest of
        // the resource text to be lowercase already.
        pay_cashless_string=ctx.getString(R.string.cashless_payment).substring(0,1).toLowerCase()+ctx.getString(R.string.cashless_payment).substring(1);
        pay_card_string=ctx.getString(R.string.debit_cards).substring(0,1).toLowerCase()+ctx.getString(R.string.debit_cards).substring(1);
        pay_cash_string=ctx.getResources().getString(R.string.cash_2).substring(0,1).toLowerCase()+ctx.getResources().getString(R.string.cash_2).substring(1);
        // Kept so that a notification's second button can dismiss the whole dialog.
        this.payTypeDialog=payTypeDialog;

    }


    /**
     * Возвращает созданный с помощью layout'а ViewHolder
     */
    @Override
    public Adapter_dialog_type_list.ViewHolder onCreateViewHolder(
            final ViewGroup parent,
            final int viewType
    ) {
        final View view = mInflater.inflate(
                R.layout.dialog_type_pay_itsingle,
                parent,
                false
        );

        return new Adapter_dialog_type_list.ViewHolder(view);
    }

    /**
     * Binds views in ViewHolder with values in matching position
     */
    @Override
    public void onBindViewHolder(
            @NonNull final Adapter_dialog_type_list.ViewHolder holder,
            final int position
    ) {
        holder.radioButton.setText(pay_type.get(position));



                // The listener captures this bind's position, so it is set again on every bind.
                holder.radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // A tap on the row that is already chosen does nothing.
                        if (currentSelect != position) {

                        // The three checks run independently; a row whose text matches none of the
                        // three strings is never applied.
                        if (pay_type.get(position).toLowerCase().equals(pay_cash_string)){


                            // The notifications for this payment type come from getES with 6; the
                            // other two branches use 7 and 8 in the same way.
                            if (TaxiService.getInstance().getES(6,ctx).size()!=0) {
                                List<EventNotification> es = TaxiService.getInstance().getES(6, ctx);

                                ctx.getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);


                                // CreateAlert11 reads only the size of this list, to know when it
                                // has reached the last notification; the notifications themselves
                                // are taken from es.
                                List<Event_AlertDialog> list = new ArrayList();
                                for (int I = 0; I < es.size(); I++) {
                                    list.add(new Event_AlertDialog(ctx, es.get(I)));


                                }

                                // Starts with the first notification; the choice stays unchanged
                                // until the last one is confirmed.
                                CreateAlert11(list, 0, es,position);
                            }else{
                                // With no notifications the choice applies at once: the full
                                // refresh unchecks the old row and checks this one, and
                                // TaxiService stores the index.
                                currentSelect = position;
                                notifyDataSetChanged();
                                TaxiService.getInstance()
                                        .set_New_dialog_type_pay(currentSelect);
                            }
                        }
                        if (pay_type.get(position).toLowerCase().equals(pay_cashless_string)){
                            if (TaxiService.getInstance().getES(7,ctx).size()!=0) {
                                List<EventNotification> es = TaxiService.getInstance().getES(7, ctx);

                                ctx.getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);


                                List<Event_AlertDialog> list = new ArrayList();
                                for (int I = 0; I < es.size(); I++) {
                                    list.add(new Event_AlertDialog(ctx, es.get(I)));


                                }

                                CreateAlert11(list, 0, es,position);
                            }else{
                                currentSelect = position;
                                notifyDataSetChanged();
                                TaxiService.getInstance()
                                        .set_New_dialog_type_pay(currentSelect);
                            }
                        }
                        if (pay_type.get(position).toLowerCase().equals(pay_card_string)){
                            if (TaxiService.getInstance().getES(8,ctx).size()!=0) {
                                List<EventNotification> es = TaxiService.getInstance().getES(8, ctx);

                                ctx.getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);


                                List<Event_AlertDialog> list = new ArrayList();
                                for (int I = 0; I < es.size(); I++) {
                                    list.add(new Event_AlertDialog(ctx, es.get(I)));


                                }

                                CreateAlert11(list, 0, es,position);
                            }else{
                                currentSelect = position;
                                notifyDataSetChanged();
                                TaxiService.getInstance()
                                        .set_New_dialog_type_pay(currentSelect);
                            }
                        }

                        }
                    }
                });
        // Set on every bind because row views are reused and would otherwise keep another row's
        // checked state.
        holder.radioButton.setChecked(position == currentSelect);
        // A lone option is always shown checked, even when currentSelect points elsewhere.
        if(pay_type.size()==1)
            holder.radioButton.setChecked(true);
        // When vis is true, the last row also shows the default card name from TaxiService.
        if(vis&&position==pay_type.size()-1)
            holder.cardname.setText(TaxiService.getInstance().getCard_default());
    }

    /**
     * Возвращает количество элементов коллекции данных
     */
    @Override public int getItemCount() { return pay_type.size(); }

    /**
     * Holds the row's checkable text and the card name label.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {


        CheckedTextView radioButton;
        TextView cardname;

        ViewHolder(
                final View v
        ) {
            super(v);

            radioButton = v.findViewById(R.id.radioBut_paytype);
            cardname = v.findViewById(R.id.cardname);
        }
    }

    /**
     * Показывает уведомления по очереди; после последнего применяет выбранный способ оплаты
     */
    public void CreateAlert11(List<Event_AlertDialog> listAlert, final int index, final List<EventNotification> list,final int position){

        // Shows notification number index and, on confirm, recurses to index + 1; the chosen
        // payment type is applied only after the final one. The list must not be empty, or get(0)
        // throws.
        if (list.get(index).getTypeId()==1) {

            // Type id 1 gets an Event_AlertDialog whose first button always confirms; every other
            // type gets an Event_AlertDialog2 with a confirm button and a cancel button.
            final Event_AlertDialog event_alertDialogg = new Event_AlertDialog(ctx, list.get(index));
            event_alertDialogg.create();
            event_alertDialogg.getBut1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Marks the notification as handled in the PERSISTANT_STORAGE_NAME
                    // preferences. The key "event_" plus its id stores its reusable flag, and
                    // "event_data" plus its id stores its update time converted by
                    // Utility.getDate. The second apply writes the value added after the first.
                    String key_var = "event_"+list.get(index).getId();
                        SharedPreferences.Editor editor = ctx.getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE).edit();
                        editor.putBoolean(key_var, list.get(index).getReusable());
                        editor.apply();
                        editor.putLong("event_data"+list.get(index).getId(), Utility.getDate(list.get(index).getUpdatedAt()));
                        editor.apply();

                        // With three notifications, confirming index 0 shows index 1, then index
                        // 2. Since 2 equals size minus 1, confirming index 2 applies the choice.
                        if (index < listAlert.size() - 1) {
                            CreateAlert11(listAlert, (index + 1), list,position);
                        }else {

                            currentSelect = position;
                            notifyDataSetChanged();
                            TaxiService.getInstance()
                                    .set_New_dialog_type_pay(currentSelect);
                        }
                        // The current dialog closes only after the next one has been created.
                        event_alertDialogg.close();
                }
            });
        }else{
            final Event_AlertDialog2 event_alertDialogg = new Event_AlertDialog2(ctx, list.get(index));
            event_alertDialogg.create();
            event_alertDialogg.getBut1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirm button acts only when ifCheck is true; otherwise the tap is
                    // ignored and the dialog stays open.
                    if (event_alertDialogg.ifCheck()) {
                        String key_var = "event_" + list.get(index).getId();
                            SharedPreferences.Editor editor = ctx.getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE).edit();
                            editor.putBoolean(key_var, list.get(index).getReusable());
                            editor.apply();
                            editor.putLong("event_data"+list.get(index).getId(), Utility.getDate(list.get(index).getUpdatedAt()));
                            editor.apply();

                            if (index < listAlert.size() - 1) {
                                CreateAlert11(listAlert, (index + 1), list,position);
                            }else {


                                currentSelect = position;
                                notifyDataSetChanged();
                                TaxiService.getInstance()
                                        .set_New_dialog_type_pay(currentSelect);
                            }
                            event_alertDialogg.close();
                    }
                }
            });
            event_alertDialogg.getBut2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancels the chain: nothing is stored for this or any later notification, the
                    // choice is unchanged, and the whole payment type dialog closes.
                    event_alertDialogg.close();
                    payTypeDialog.dismiss();

                }
            });
        }

    }

}
