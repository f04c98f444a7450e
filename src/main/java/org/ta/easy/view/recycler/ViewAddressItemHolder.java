/*
 * Holds one address row: an icon, a header and a label built from an AddressPush, plus an edit
 * button and an optional menu button. A tap on the edit button goes to the click listener with the
 * row position. The menu button opens a popup, and the item picked there goes to the menu
 * listener. A button is wired only when its listener is given, and without a menu listener the
 * whole menu container is hidden.
 */
package org.ta.easy.view.recycler;

import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiService;

public class ViewAddressItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final ImageView mImage;
    private final TextView mHeader, mLabel;
    private final OnRecyclerViewMenuListener mMenuListener;
    private final OnRecyclerViewClickListener mListener;

    ViewAddressItemHolder(View itemView, OnRecyclerViewClickListener l, OnRecyclerViewMenuListener ml) {
        super(itemView);
        mImage = itemView.findViewById(R.id.imgPoint);
        mHeader = itemView.findViewById(R.id.header);
        mLabel = itemView.findViewById(R.id.label);

        mListener = l;
        mMenuListener = ml;
        if (mListener != null) {
            itemView.findViewById(R.id.edit).setOnClickListener(ViewAddressItemHolder.this);
        }
        if (mMenuListener != null) {
            itemView.findViewById(R.id.address_menu).setOnClickListener(ViewAddressItemHolder.this);
        } else {
            itemView.findViewById(R.id.container_menu).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for a null address, so the row keeps whatever it showed before.
     */
    void setRecentView(AddressPush a, int res) {
        if (a == null) return;
        Log.e("dlfdlsfdsfd", new Gson().toJson(a.getAddressNew()));
        Log.e("dlfdlsfdsfd", "--");
        mImage.setImageResource(res);
        mHeader.setText(R.string.map_point);
        // The header starts as the map-point string and is replaced by the POINT place text, or in
        // the new theme by the reverse-geocode main text when that is present. An empty or null
        // result keeps the earlier header.
        String pointOnMap = a.placeConstructor(AddressPush.Place.POINT);
        if (TaxiService.getInstance().is_New_theme()) {
            if (a.getAddressNew() != null && a.getAddressNew().getMapReverseGeocodeV2() != null
                    && !TextUtils.isEmpty(a.getAddressNew().getMapReverseGeocodeV2().getMain()))
                pointOnMap = a.getAddressNew().getMapReverseGeocodeV2().getMain();
        }
        if (pointOnMap != null && !pointOnMap.isEmpty()) mHeader.setText(pointOnMap);
        mLabel.setText(a.placeConstructor(AddressPush.Place.ADDRESS));
    }

    @Override
    public void onClick(View v) {
        // Any view other than the menu button, which here can only be the edit button, counts as a
        // row tap.
        if (v.getId() != R.id.address_menu) {
            if (mListener != null) mListener.onClick(v, getAdapterPosition());
        } else {
            onCreateContextMenu(v);
        }
    }

    private void onCreateContextMenu(final View v) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_address, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The position is read when an item is picked, not when the menu opened, and the
                // pick is dropped if the row no longer has a position.
                int position = getAdapterPosition();
                if (mMenuListener != null && position != RecyclerView.NO_POSITION) {
                    mMenuListener.onMenuItemClick(v, position, menuItem);
                }
                // Returning false marks the menu item as not consumed here.
                return false;
            }
        });
        popupMenu.show();
    }
}
