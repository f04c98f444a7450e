package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ta.easy.R;
import org.ta.easy.fav_adapter.Address;
import org.ta.easy.fav_adapter.Favorites;
import org.ta.easy.fav_adapter.GetFavoriteAddress2;
import org.ta.easy.favaddclass.Coords;
import org.ta.easy.favaddclass.Geocode;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.GetFavoritesAdress;
import org.ta.easy.queries.api.SetFavAdress;
import org.ta.easy.queries.newgeo.MapReverseGeocodeV2;

/**
 * The rider's favourite addresses: home and work first (each shown even when not set yet), then
 * the others. Tapping one, or the add button, chooses its address the way the pick-up screen
 * does: the address search, and from there either a typed address saved as a point
 * (AddFindNewActivity, "isfav") or a point picked on the map (EditFavActivity). The chosen address
 * is saved with SetFavAdress and the list is read again. The extra "fromMapPick" =
 * "goto_edit_home" or "goto_edit_work" starts choosing that entry at once.
 */
public class FavoritesActivity extends BaseActivity {

    /**
     * Used for both steps after the search, AddFindNewActivity and EditFavActivity. Their replies
     * are told apart by the extras "NEWADD" and "EDITMAP".
     */
    private static final int REQUEST_CODE_FAVORITE = 888;

    /**
     * mRows, mRowFavorites and mRowTypes stay the same length and are indexed by list position.
     * Only addRow adds to them.
     */
    private final List<Map<String, String>> mRows = new ArrayList<>();
    // Per row: the favourite shown (null for a home or work not set yet) and its type.
    private final List<GetFavoriteAddress2> mRowFavorites = new ArrayList<>();
    private final List<String> mRowTypes = new ArrayList<>();
    private SimpleAdapter mAdapter;

    // The favourite being chosen: its server id (null for a new one) and type.
    private Integer mEditId;
    private String mEditType;
    /**
     * The order's road and route as they were before the search, put back when it returns.
     */
    private ArrayList<AddressPush> mSavedRoad;
    private ArrayList<LatLng> mSavedRoute;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_favorites;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.favorites);

        mAdapter = new SimpleAdapter(this, mRows, android.R.layout.simple_list_item_2,
                new String[]{"title", "address"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView list = findViewById(R.id.favorites_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GetFavoriteAddress2 favorite = mRowFavorites.get(position);
                doChooseAddress(favorite != null ? favorite.getId() : null, mRowTypes.get(position));
            }
        });

        Button add = findViewById(R.id.btnAction);
        set_buttons(add, TaxiService.getInstance().getBrandColor());
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button always starts a new favourite: no id, type "favorite".
                doChooseAddress(null, "favorite");
            }
        });

        // The list kept from the last reply shows at once; the server's answer replaces it.
        showFavorites(TaxiService.getInstance().getJson_favorite());
        // showFavorites always adds the home and work rows first, even for a null reply, so rows 0
        // and 1 exist here.
        String fromMapPick = getIntent().getStringExtra("fromMapPick");
        if ("goto_edit_home".equals(fromMapPick)) {
            doChooseAddress(mRowFavorites.get(0) != null ? mRowFavorites.get(0).getId() : null, "home");
        } else if ("goto_edit_work".equals(fromMapPick)) {
            doChooseAddress(mRowFavorites.get(1) != null ? mRowFavorites.get(1).getId() : null, "work");
        }
        // Runs after any choosing started above; the reply redraws the list underneath it.
        loadFavorites();
    }

    /**
     * Reads the favourites from the server and keeps the reply where the map and search screens
     * read it (TaxiService.getJson_favorite()).
     */
    private void loadFavorites() {
        new GetFavoritesAdress(this, TaxiService.getInstance().getId(), Customer.getInstance().getPhone(),
                Customer.getInstance().getCode(), Locale.getDefault().toString()).getAutFav(new GetFavoritesAdress.CustomCallback() {
            @Override
            public void onSucess(final String value) {
                // Kept before drawing, so other screens read the newest reply even if this one has
                // closed.
                TaxiService.getInstance().setJson_favorite(value);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFavorites(value);
                    }
                });
            }

            @Override
            public void onFailure(String errorValue) {
            }
        });
    }

    /**
     * Home and work rows come first (the last favourite of each type, as on the map screen), then
     * every other favourite in the server's order.
     */
    private void showFavorites(String json) {
        // With no reply kept yet, only the two empty home and work rows are shown.
        Favorites favorites = json == null ? null : new Gson().fromJson(json, Favorites.class);
        GetFavoriteAddress2 home = null;
        GetFavoriteAddress2 work = null;
        List<GetFavoriteAddress2> others = new ArrayList<>();
        if (favorites != null && favorites.getGetFavoriteAddresses() != null) {
            for (GetFavoriteAddress2 favorite : favorites.getGetFavoriteAddresses()) {
                // A later home or work replaces an earlier one, so the last of each type wins.
                if (favorite.getType().equals("home")) {
                    home = favorite;
                } else if (favorite.getType().equals("work")) {
                    work = favorite;
                } else {
                    others.add(favorite);
                }
            }
        }
        mRows.clear();
        mRowFavorites.clear();
        mRowTypes.clear();
        addRow(getString(R.string.favorites_home), home, "home");
        addRow(getString(R.string.favorites_work), work, "work");
        for (GetFavoriteAddress2 favorite : others) {
            // Other rows take the main line as their title, so addRow gives them the secondary
            // line below it.
            addRow(favorite.getAddress().getMain(), favorite, favorite.getType());
        }
        mAdapter.notifyDataSetChanged();
    }

    private void addRow(String title, GetFavoriteAddress2 favorite, String type) {
        Map<String, String> row = new HashMap<>();
        row.put("title", title);
        if (favorite == null) {
            row.put("address", getString(R.string.favorites_not_set));
        } else if (type.equals("home") || type.equals("work")) {
            row.put("address", favorite.getAddress().getMain());
        } else {
            row.put("address", favorite.getAddress().getSecondary());
        }
        mRows.add(row);
        mRowFavorites.add(favorite);
        mRowTypes.add(type);
    }

    /**
     * Opens the address search for the favourite. The search also writes its result into the
     * order's road (at TaxiService.getAutoC_roads()), so the road and route are kept here and put
     * back when it returns: choosing a favourite must not change the ride.
     */
    private void doChooseAddress(Integer id, String type) {
        mEditId = id;
        mEditType = type;
        // Copies of the lists, so the search can change the order's lists without touching these.
        // The AddressPush objects themselves are shared.
        mSavedRoad = new ArrayList<>(Order.getInstance().getRoad());
        mSavedRoute = new ArrayList<>(Order.getInstance().get_route());
        Intent intent = new Intent(this, AutoCompleteAddress.class);
        intent.putExtra("edit_item", type);
        startActivityForResult(intent, AutoCompleteAddress.REQUEST_CODE_OK);
    }

    /**
     * The favourites screen belongs to the new theme, whose search answers in Gson JSON: a found
     * address (AutoCompleteAddressResult), a typed text to save as a point (AddNewAddressResult,
     * then "NEWADD"), or a request to pick the point on the map (EDIT, then "EDITMAP").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Put back whatever the search ended with, a cancel included, before the result code is
        // checked.
        if (requestCode == AutoCompleteAddress.REQUEST_CODE_OK && mSavedRoad != null) {
            Order.getInstance().setRoad(mSavedRoad);
            Order.getInstance().setRoute(mSavedRoute);
        }
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Gson gson = new Gson();
        if (requestCode == AutoCompleteAddress.REQUEST_CODE_OK) {
            if (data.hasExtra(AutoCompleteAddress.BUNDLE_RESULT)) {
                // A found address is saved at once, with the id and type kept in mEditId and
                // mEditType.
                saveFavorite(toFavorite(gson.fromJson(data.getStringExtra(AutoCompleteAddress.BUNDLE_RESULT), AddressPush.class)));
            } else if (data.hasExtra(AutoCompleteAddress.BUNDLE_ADD_NEW)) {
                Intent intent = new Intent(this, AddFindNewActivity.class);
                intent.putExtra("puter", data.getStringExtra(AutoCompleteAddress.BUNDLE_ADD_NEW));
                // Passes the favourite's type on to the screen that saves a typed text as a point.
                intent.putExtra("isfav", mEditType);
                startActivityForResult(intent, REQUEST_CODE_FAVORITE);
            } else if (data.hasExtra(AutoCompleteAddress.GOTOEDIT)) {
                // EditFavActivity gets no extras. The id and type stay in mEditId and mEditType
                // until it answers.
                startActivityForResult(new Intent(this, EditFavActivity.class), REQUEST_CODE_FAVORITE);
            }
        } else if (requestCode == REQUEST_CODE_FAVORITE) {
            if (data.hasExtra("NEWADD")) {
                // Both replies hold a MapReverseGeocodeV2 as Gson JSON and are saved the same way.
                saveFavorite(gson.fromJson(data.getStringExtra("NEWADD"), MapReverseGeocodeV2.class));
            } else if (data.hasExtra("EDITMAP")) {
                saveFavorite(gson.fromJson(data.getStringExtra("EDITMAP"), MapReverseGeocodeV2.class));
            }
        }
    }

    /**
     * The favourite's form of a found address: its geocoded lines, with the structured part built
     * from the address fields when the search left it out (a place decoded by its id), as
     * EditFavActivity builds a bare map point.
     */
    private MapReverseGeocodeV2 toFavorite(AddressPush address) {
        MapReverseGeocodeV2 point = address.getAddressNew() != null
                ? address.getAddressNew().getMapReverseGeocodeV2() : null;
        if (point == null) {
            point = new MapReverseGeocodeV2();
            // Without a geocoded address the main line is built from the address as a point, and
            // the city is the second line.
            point.setMain(address.placeConstructor(AddressPush.Place.POINT));
            point.setSecondary(address.getCity());
        }
        if (point.getGeocode() == null) {
            Geocode geocode = new Geocode();
            // The geocode's type is always "favorite", even for home or work. The favourite's own
            // type goes to SetFavAdress separately.
            geocode.setType("favorite");
            geocode.setCity(address.getCity());
            geocode.setStreet(address.getStreet());
            geocode.setHome(address.getHouse());
            geocode.setEntrance(address.getEntrance());
            geocode.setPlaceName(address.get_PlaceName());
            geocode.setPrecision(5);
            Coords coords = new Coords();
            coords.setLat(address.getLatitude());
            coords.setLng(address.getLongitude());
            geocode.setCoords(coords);
            point.setGeocode(geocode);
        }
        return point;
    }

    /**
     * Sends the favourite (a changed one keeps its id; a new home or work replaces the rider's
     * old one on the server), then reads the list again.
     */
    private void saveFavorite(MapReverseGeocodeV2 point) {
        Gson gson = new Gson();
        // Address has the same JSON shape {main, secondary, place_id, geocode}.
        Address address = gson.fromJson(gson.toJson(point), Address.class);
        new SetFavAdress(this, TaxiService.getInstance().getId(), Customer.getInstance().getPhone(),
                Customer.getInstance().getCode(), Locale.getDefault().toString(),
                mEditId == null ? null : String.valueOf(mEditId), mEditType,
                point.getMain(), point.getSecondary(), address).setAutFav(new SetFavAdress.CustomCallback() {
            @Override
            public void onFailure(final String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Toasts need the main thread, hence runOnUiThread.
                        Toasty.error(getApplicationContext(), s).show();
                    }
                });
            }

            @Override
            public void onSucess(String s) {
                // The list is read again rather than patched, so an old home or work replaced on
                // the server disappears.
                loadFavorites();
            }
        });
    }
}
