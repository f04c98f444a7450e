/*
 * Lists car tariffs as a single-choice list; each row shows the tariff name, a price from
 * pre_tarrifs_price keyed by car type, and card and cash icons. setDataChanged sets the rows and
 * the checked index. A tap stores the new index in mLastSelectedPosition, tells the
 * OnRecyclerViewCheckListener and rebinds every row so only that row is checked. When the
 * TaxiService api is 52 or more, a progress bar stands in for a price not yet in the map; below 52
 * the price row is collapsed.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;

public class RecyclerCarTariffListAdapter extends RecyclerView.Adapter<RecyclerCarTariffListAdapter.ViewTestItemHolder> {

    private final LayoutInflater          mInflater;
    private final LinearLayoutManager     mLinearLayoutManager;
    private OnRecyclerViewCheckListener mListener;
    /**
     * Index of the checked row, read by every holder's bind and written by setDataChanged and
     * onClick.
     */
    private        int                        mLastSelectedPosition = 0;
    /**
     * Name given to tariffs with a negative id.
     */
    private final  String                     mTariffNameDefault;
    private List<TaxiServiceTariffs.Tariff>   mItems;
    private final TaxiServiceSettings settings;
    /**
     * Maps car type to price text. The caller's map is kept by reference, so prices it adds later
     * appear on the next bind.
     */
    HashMap<String, String> pre_tarrifs_price = new HashMap();
    Context ctx;

    /**
     * Constructor
     */
    public RecyclerCarTariffListAdapter(final Context context, final TaxiServiceSettings settings, HashMap<String, String> pre_tarrifs_price) {
        this.pre_tarrifs_price=pre_tarrifs_price;
        this.settings = settings;
        mInflater = LayoutInflater.from(context);
        mTariffNameDefault = context.getString(R.string.defaults);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        ctx=context;
    }

    /**
     * Возвращает LayoutManager - разметчик для отображения списка
     */
    public LinearLayoutManager getLayoutManager() { return mLinearLayoutManager; }

    /**
     * Установка обработчика выбора тарифа
     */
    public void setOnRecyclerViewCheckListener(final OnRecyclerViewCheckListener listener) { mListener = listener; }

    /**
     * select is the row index to show checked.
     */
    public void setDataChanged(List<TaxiServiceTariffs.Tariff> items, int select) {
        mLastSelectedPosition = select;
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Возвращает созданный с помощью layout'а ViewHolder
     */
    @Override
    public ViewTestItemHolder onCreateViewHolder(
            final ViewGroup parent,
            final int viewType
    ) {
        final View view = mInflater.inflate(R.layout.item_addtariffs_list, parent, false);
        return new ViewTestItemHolder(view, mListener);
    }

    /**
     * Binds views in ViewHolder with values in matching position
     */
    @Override
    public void onBindViewHolder(
            @NonNull final ViewTestItemHolder holder,
            final int position
    ) {
        if (holder != null) {
            final int pos = position % getItemCount();
            TaxiServiceTariffs.Tariff item = getItem(pos);

            // Renames the tariff object itself, so the default name also appears wherever that
            // object is used.
            if (item != null && item.getId()<0){
                item.setName(mTariffNameDefault);
            }

            holder.bind(pos, item);
        }
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Получение данных об элементе списка по индексу
     */
    private TaxiServiceTariffs.Tariff getItem(
            final int position
    ) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    /**
     * As an inner class, the holder reads and writes the adapter's mLastSelectedPosition, settings
     * and price map directly.
     */
    public class ViewTestItemHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final OnRecyclerViewCheckListener mListener;

        private final CheckedTextView mTariff;
        private final ImageView icon_card;
        private final ImageView icon_money;
        private final TextView price_tariff;
        private final TextView tariff_name;
        ProgressBar progressBar;
        LinearLayout linear;
        View views;

        ViewTestItemHolder(
                final View v,
                final OnRecyclerViewCheckListener listener
        ) {
            super(v);
            mListener = listener;
            mTariff = v.findViewById(R.id.additional);
            icon_card =v.findViewById(R.id.icon_card);
            icon_money=v.findViewById(R.id.icon_money);
            price_tariff=v.findViewById(R.id.text_price_by_tariff);
            tariff_name=v.findViewById(R.id.tariff_name);
            progressBar =v.findViewById(R.id.progressBar4);
            linear = v.findViewById(R.id.linear_price);
            views=v;
            v.setOnClickListener(this);
            // Holders are not reused for other rows; bind hides icons but never shows them again.
            setIsRecyclable(false);
        }

        void bind(final int pos, final TaxiServiceTariffs.Tariff item) {
            int api = TaxiService.getInstance().getApi();
            if (api >=52){
                // A price that is present and is not a single space hides the progress bar and
                // shrinks it to zero width so the price takes its place. A single space leaves the
                // bar as it is, and a missing price shows the bar.
                if (pre_tarrifs_price.size()>0&&pre_tarrifs_price.get(item.getCarType())!=null) {
                    if (!pre_tarrifs_price.get(item.getCarType()).equals(" ")) {

                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));

                    }
                }else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }else {
                // Below api 52, the price row gets zero height.
                linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            }
            // Sets the price text even when the map has no entry for this car type.
            price_tariff.setText(pre_tarrifs_price.get(item.getCarType()));
            tariff_name.setText(item.getName());




            if (mTariff != null) {
                mTariff.setChecked(mLastSelectedPosition == pos);
                // The card icon is hidden whenever card payment is disabled, whatever the tariff's
                // type.
                if(!settings.isCardPayEnable())
                    icon_card.setVisibility(View.INVISIBLE);
                // "1" hides the card icon, "2" hides the cash icon, and "0" or any other value
                // keeps both. The value must not be null, as a switch on a null string throws.
                switch (item.getOrder_type_in_app()){
                    case "1":
                        icon_card.setVisibility(View.INVISIBLE);
                        break;
                    case "2":
                        icon_money.setVisibility(View.INVISIBLE);
                        break;
                    case "0":
                        break;
                }
            }
        }

        @Override
        public void onClick(final View v) {
            if (mTariff != null) {
                // Records the new selection and checks the row, also when it was checked already,
                // then notifies the listener and rebinds all rows so only the selected row stays
                // checked.
                mLastSelectedPosition = getAdapterPosition();
                mTariff.setChecked(true);

                final int pos = getAdapterPosition();
                // The listener is skipped when the holder is no longer bound to a position; the
                // checked value passed is always true here.
                if (mListener != null && pos != RecyclerView.NO_POSITION) {
                    mListener.onCheck(v, pos, mTariff.isChecked());
                }
                notifyDataSetChanged();
            }
        }

    }

}
