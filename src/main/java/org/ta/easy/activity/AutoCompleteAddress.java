/*
 * Lets the user pick a pickup or stop address and returns it to the calling activity through
 * setResult. One of two flows runs, chosen by TaxiService.is_New_theme(). The older flow hands
 * search to an iAutoComplete.Presenter and lists top orders plus nearby places. The newer flow
 * lists saved favorites and history, calls the service autocomplete API itself in getGeoCode, and
 * resolves rows lacking a geocode with a detail request. Both flows finish through setActionDone,
 * which in the new theme also writes the pick into Order's road and route at index
 * TaxiService.getAutoC_roads(); other exits return the typed query or a request to choose on the
 * map.
 */
package org.ta.easy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import org.ta.easy.R;
import org.ta.easy.autocomplete.AutoCompleateAdapter;
import org.ta.easy.autocomplete.DetailGeoCode;
import org.ta.easy.autocomplete.ParserAC;
import org.ta.easy.autocomplete.PresenterAutoComplete;
import org.ta.easy.autocomplete.iAutoComplete;
import org.ta.easy.fav_adapter.Favorites;
import org.ta.easy.fav_adapter.GetFavoriteAddress2;
import org.ta.easy.fav_adapter.GetTopAdress;
import org.ta.easy.favaddclass.Coords;
import org.ta.easy.favaddclass.Geocode;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.GoogleGeoByPlace;
import org.ta.easy.queries.api.GetFavHistory;
import org.ta.easy.queries.api.GetNewDetailGeoCode;
import org.ta.easy.queries.api.GetNewGeoCode;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.newgeo.MapReverseGeocodeV2;
import org.ta.easy.queries.newgeo.NewGeocode;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.RecyclerAutocompleteAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

/**
 * Passed as this to PresenterAutoComplete, so the presenter gets this screen as its ActivityView;
 * the overridden showLoader, clearList, fillNearestPlaces and setActionDone are what that
 * interface exposes.
 */
public class AutoCompleteAddress extends BaseActivity implements iAutoComplete.ActivityView {
	/**
	 * Created only in the old-theme branch of onCreate and left null in the new theme, so the
	 * methods that use it (initTextViewSearch, startAddresses, the old click handler) must stay
	 * reachable from the old theme alone.
	 */
	private iAutoComplete.Presenter autoComplete;
	/**
	 * Assigned only in the old theme; showLoader uses this field, whereas getGeoCode looks up the
	 * same view id again for itself.
	 */
	private ProgressBar progressbar;
	//result keys
	public final static String BUNDLE_RESULT = "AutoCompleteAddressResult";
	/**
	 * Result key set to the fixed value "111" when the user taps the choose-on-map row.
	 */
	public static final String GOTOEDIT ="EDIT" ;
	public static final String PUSH ="pushAdress" ;
	//bundle conditions
	public final static String BUNDLE_ADD_NEW = "AddNewAddressResult";
	/**
	 * Incoming int extra: 1 makes startAddresses list getTopOrders, while any other value, or no
	 * extra at all, lists getTopOrdersTo.
	 */
	public final static String BUNDLE_KEY_ADDRESS_ITEM = "AutoCompleteAddressItem";
	/**
	 * Incoming parcelable AddressPush handed unchanged to the presenter; it is null when the extra
	 * is absent.
	 */
	public final static String BUNDLE_KEY_TEMP_ORDER = "CurrentTempSelectedAddress";

	/**
	 * Rows gathered for the old-theme list in the order they arrive: top orders first, then nearby
	 * places appended by fillNearestPlaces. The Google click path reads this list by position.
	 */
	private final List<AddressPush> list = new ArrayList<>();
	/**
	 * Copy of list that the adapter displays; fillList rebuilds it from list each time, so after
	 * any fillList position n means the same row in both lists.
	 */
	private final List<AddressPush> points = new ArrayList<>();
	private int item;
	/**
	 * Stays null when the caller sends no coordinates, and is passed to nearestPlaces as it is.
	 */
	private LatLng mCurrentPosition;
	private RecyclerAutocompleteAdapter mAdapter;

	public final static int REQUEST_CODE_OK = 777;

	@Override
	public int setResourceLayout() {
		// Each layout must hold the view ids its branch of onCreate looks up. The new one needs
		// ready, chose_in_map, clera_text, toolbar, textView4, message and imageView16, besides
		// the search field, list and progress bar that both branches use.
		if (TaxiService.getInstance().is_New_theme()){
			return R.layout.activity_auto_complite_address2_new;
		}else{
			return R.layout.activity_auto_complite_address2;
		}
	}

	private EditText mSearchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (!TaxiService.getInstance().is_New_theme()) {
		AddressPush currentOrder = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(BUNDLE_KEY_ADDRESS_ITEM)) {
				item = extras.getInt(BUNDLE_KEY_ADDRESS_ITEM);
			}
			if (extras.containsKey("GoogleMapLatLngCoordinates")) {
				mCurrentPosition = extras.getParcelable("GoogleMapLatLngCoordinates");
			}
			if (extras.containsKey(BUNDLE_KEY_TEMP_ORDER)) {
				currentOrder = extras.getParcelable(BUNDLE_KEY_TEMP_ORDER);
			}
		}

		// The presenter must exist before initTextViewSearch, whose key and text listeners call
		// it. The text prefilled there is set before those listeners are added, so the prefill
		// starts no search.
		autoComplete = new PresenterAutoComplete(this, getCurrentSettings(), currentOrder);

		initTextViewSearch();
		mSearchText.requestFocus();

		progressbar =  findViewById(R.id.progressbar);

		mAdapter = new RecyclerAutocompleteAdapter(this);

		StatefulRecyclerView mRecyclerView = findViewById(R.id.list);
		mRecyclerView.setEmptyView(findViewById(R.id.empty_view));
		mRecyclerView.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));
		mRecyclerView.setLayoutManager(mAdapter.getLayoutManager());
		mRecyclerView.setAdapter(mAdapter);
		// A tap does one of three things: it finishes with a place resolved by Google, refines the
		// search when the row has no coordinates, or finishes with the row directly.
		mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
			@Override
			public void onClick(View view, final int position) {
				AddressPush result = points.get(position);
				// Google map without service autocomplete: the place is looked up from list, not
				// points, at the same position. onError does nothing, so the screen stays open.
				if (getCurrentSettings().getMapType().isGoogle() && !getCurrentSettings().isServiceAutoComplete()) {
					new GoogleGeoByPlace(getCurrentSettings(), list.get(position), new GoogleGeoByPlace.OnRequestListener() {
						@Override
						public void onSuccess(AddressPush addressPushes) {
							setActionDone(addressPushes);
						}

						@Override
						public void onError(ServerFails fail) {
						}
					});
				} else if (result.getLatitude() == 0 && result.getLongitude() == 0) {
					String text;
					if (result.getOneStr() != null) {
						// Null, the literal "null", "" and one- or two-space strings count as no
						// city; the text then takes TaxiService.getCity_autocompleate(), which the
						// text watcher sets from the part before the first comma.
						if (result.getCity() == null || result.getCity().equals("null") || result.getCity().equals("  ") || result.getCity().equals("") || result.getCity().equals(" ")) {
							text = String.format("%s %s", TaxiService.getInstance().getCity_autocompleate(), result.getOneStr());
						} else {
							text = String.format("%s %s", result.getCity(), result.getOneStr());
						}
					} else {
						text = String.format("%s", result.getCity());
					}
					mSearchText.setText(text);
					// The cursor goes to the end so further typing appends.
					mSearchText.setSelection(text.length());

				} else {
					setActionDone(result);
				}
			}

		});
		// Any change of scroll state closes the soft keyboard.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
											  @Override
											  public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
												  super.onScrollStateChanged(recyclerView, newState);
												  hideKeyboard(AutoCompleteAddress.this);
											  }
										  }
		);

		}else{
			// New theme. The ready button stays hidden until a street row is picked. It then
			// accepts adres_CLICK, the last resolved pick, and does nothing while that is null.
			ready = findViewById(R.id.ready);
			set_buttons(ready,TaxiService.getInstance().getBrandColor());
			ready.setVisibility(View.GONE);
			ready.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adres_CLICK!=null){
						setActionDone(adres_CLICK);
					}
				}
			});
			// The favorites JSON is parsed with Gson; a null result or a null address list skips
			// the three passes below.
			json_favor = TaxiService.getInstance().getJson_favorite();
			Gson gs = new Gson();
			Favorites localadres = gs.fromJson(json_favor, Favorites.class);
			if (localadres!=null){
				if (localadres.getGetFavoriteAddresses()!=null){
					// Three passes over the same favorites copy home entries, then work entries,
					// then all others into current_list, so favorites [work A, other B, home C]
					// are listed as C, A, B. Each pass copies the fields into new Geocode, Coords
					// and MapReverseGeocodeV2 objects and records the favorite type in the
					// geocode.
					for (int k = 0; k < localadres.getGetFavoriteAddresses().size(); k++) {
						if (localadres.getGetFavoriteAddresses().get(k).getType().equals("home")){
							MapReverseGeocodeV2 ad = new MapReverseGeocodeV2();
							Geocode newgeo = new Geocode();
							newgeo.setPrecision(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getPrecision());
							newgeo.setEntrance(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getEntrance());
							newgeo.setHome(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getHome());
							newgeo.setStreet(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getStreet());
							newgeo.setCity(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getCity());
							newgeo.setType(localadres.getGetFavoriteAddresses().get(k).getType());
							newgeo.setIdPlacemark(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getIdPlacemark());
							newgeo.setPlaceName(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getPlaceName());
							Coords coordsadres = new Coords();
							coordsadres.setLat(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getCoords().getLat());
							coordsadres.setLng(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getCoords().getLng());
							newgeo.setCoords(coordsadres);

							ad.setGeocode(newgeo);
							ad.setMain(localadres.getGetFavoriteAddresses().get(k).getAddress().getMain());
							ad.setSecondary(localadres.getGetFavoriteAddresses().get(k).getAddress().getSecondary());
							current_list.add(ad);
						}}}}

				if (localadres!=null && localadres.getGetFavoriteAddresses()!=null){
					for (int k = 0; k < localadres.getGetFavoriteAddresses().size(); k++) {
						if (localadres.getGetFavoriteAddresses().get(k).getType().equals("work")){
							MapReverseGeocodeV2 ad = new MapReverseGeocodeV2();
							Geocode newgeo = new Geocode();
							newgeo.setPrecision(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getPrecision());
							newgeo.setEntrance(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getEntrance());
							newgeo.setHome(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getHome());
							newgeo.setStreet(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getStreet());
							newgeo.setCity(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getCity());
							newgeo.setType(localadres.getGetFavoriteAddresses().get(k).getType());
							newgeo.setIdPlacemark(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getIdPlacemark());
							newgeo.setPlaceName(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getPlaceName());
							Coords coordsadres = new Coords();
							coordsadres.setLat(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getCoords().getLat());
							coordsadres.setLng(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getCoords().getLng());
							newgeo.setCoords(coordsadres);


							ad.setGeocode(newgeo);
							ad.setMain(localadres.getGetFavoriteAddresses().get(k).getAddress().getMain());
							ad.setSecondary(localadres.getGetFavoriteAddresses().get(k).getAddress().getSecondary());
							current_list.add(ad);
						}}}

				// The third pass takes every type other than "home" and "work".
				if (localadres!=null && localadres.getGetFavoriteAddresses()!=null){
					for (int k = 0; k < localadres.getGetFavoriteAddresses().size(); k++) {
						if ((!localadres.getGetFavoriteAddresses().get(k).getType().equals("work"))&&(!localadres.getGetFavoriteAddresses().get(k).getType().equals("home"))){
							MapReverseGeocodeV2 ad = new MapReverseGeocodeV2();
							Geocode newgeo = new Geocode();
							newgeo.setPrecision(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getPrecision());
							newgeo.setEntrance(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getEntrance());
							newgeo.setHome(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getHome());
							newgeo.setStreet(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getStreet());
							newgeo.setCity(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getCity());
							newgeo.setType(localadres.getGetFavoriteAddresses().get(k).getType());
							newgeo.setIdPlacemark(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getIdPlacemark());
							newgeo.setPlaceName(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getPlaceName());
							Coords coordsadres = new Coords();
							coordsadres.setLat(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getCoords().getLat());
							coordsadres.setLng(localadres.getGetFavoriteAddresses().get(k).getAddress().getGeocode().getCoords().getLng());
							newgeo.setCoords(coordsadres);
							ad.setGeocode(newgeo);
							ad.setMain(localadres.getGetFavoriteAddresses().get(k).getAddress().getMain());
							ad.setSecondary(localadres.getGetFavoriteAddresses().get(k).getAddress().getSecondary());
							current_list.add(ad);
						}}}

			// Renders current_list, which holds only favorites at this point; GetHistory appends
			// history rows when its reply arrives and renders again.
			getGeoCode("");
			GetHistory();
            // The package name switches a few texts below to fixed localized strings.
            String packageName = this.getApplicationContext() .getPackageName();


            LinearLayout ll = findViewById(R.id.chose_in_map);
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Returns the choose-on-map flag and closes; no address is written to Order.
					setResult(RESULT_OK,
							new Intent().putExtra(GOTOEDIT, "111"));
					AutoCompleteAddress.this.finish();
				}
			});

			// One autocomplete session token is kept in TaxiService, so reopening the screen
			// reuses it. A new token is a random UUID without its four dashes, 32 hex digits. A
			// successful detail lookup from a typed search replaces it.
			if (TaxiService.getInstance().getGeouuid() == null) {
				sessiontoken = UUID.randomUUID().toString().replace("-", "");
				TaxiService.getInstance().setGeouuid(sessiontoken);
			}else{
				sessiontoken = TaxiService.getInstance().getGeouuid();
			}
			mSearchText = findViewById(R.id.autoCompleteTextView1);
			ImageView im = findViewById(R.id.clera_text);
			im.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					mSearchText.setText("");
				}
			});

			if (TaxiService.getInstance().is_New_theme()) {
				if (getSupportActionBar()!=null){
					getSupportActionBar().setDisplayShowTitleEnabled(false);
				}


				// The toolbar gets a fixed light background and a close icon, and the title is
				// hidden above.
				Toolbar toolbar = findViewById(R.id.toolbar);

				toolbar.setBackgroundColor(Color.parseColor("#F9F9F9"));

				toolbar.setNavigationIcon(R.drawable.ic_close_vector);


			}

			fav_element = getIntent().getStringExtra("edit_item");
			TextView textView4 =  findViewById(R.id.textView4);

            if(packageName.equals("vaven.taxi")){
            	textView4.setText("Elegir en el mapa");

				TextView message = findViewById(R.id.message);

				message.setText("Lo siento, está vacío");


            }


			// Index 0 of the road is the start point, and any other index is a stop. The field is
			// prefilled with that road entry's main text, or left empty when the entry has none.
			// The text is set before the watcher below is added, so the prefill starts no request.
			if (TaxiService.getInstance().getAutoC_roads() == 0) {
				mSearchText.setHint(getString(R.string.where_start_adres));


                if(packageName.equals("vaven.taxi")){
                	mSearchText.setHint("¿Dónde te recogemos?");
                }
				AddressPush address = null;
				address = Order.getInstance().getRoad(0);

				final String cur_aucomp_text;
				if (address.getAddressNew() != null && address.getAddressNew().getMapReverseGeocodeV2() != null) {
					cur_aucomp_text = address.getAddressNew().getMapReverseGeocodeV2().getMain();
				} else {
					cur_aucomp_text = "";
				}
				ImageView im1 = findViewById(R.id.imageView16);
				im1.setImageResource(R.drawable.ic_start_vector);
				mSearchText.setText(cur_aucomp_text);
				if (cur_aucomp_text.length() > 0) {
					mSearchText.setSelection(cur_aucomp_text.length());

				}
			} else {
				AddressPush address = null;
				// The road entry at the current index fills the field; setActionDone later
				// replaces that entry, or appends when the index lies past the end.
				address = Order.getInstance().getRoad(TaxiService.getInstance().getAutoC_roads());

				mSearchText.setHint(getString(R.string.where_stop_adres));

				if(packageName.equals("vaven.taxi")){
					mSearchText.setHint("¿A dónde quieres ir?");
				}
				final String cur_aucomp_text;
				if (address.getAddressNew() != null && address.getAddressNew().getMapReverseGeocodeV2() != null) {
					cur_aucomp_text = address.getAddressNew().getMapReverseGeocodeV2().getMain();
				} else {
					cur_aucomp_text = "";
				}
				ImageView im1 = findViewById(R.id.imageView16);
				im1.setImageResource(R.drawable.ic_start_vector);
				mSearchText.setText(cur_aucomp_text);
				if (cur_aucomp_text.length() > 0) {
					mSearchText.setSelection(cur_aucomp_text.length());
				}

			}
			// Every text change, whether typed or set by code, runs getGeoCode with the new text.
			// The ready button is hidden first, unless edits was cleared for this change.
			mSearchText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s)
				{
					if (edits){runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ready.setVisibility(View.GONE);

						}
					});}
					 // Reset so the next change hides ready again; only the one change right after
					 // a street pick keeps the button visible.
					 edits=true;
					getGeoCode(s.toString());
				}

				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {}

				public void onTextChanged(CharSequence s, int start,
										  int before, int count) { }
			});

		}
	}

	/**
	 * Cleared just before a picked street's text is written into the field, so that change leaves
	 * the ready button showing; the watcher then sets it back to true.
	 */
	boolean edits = true;

	@Override
	protected void onStart() {
		super.onStart();
		// The old theme reloads top orders and nearby places each time the screen starts; the new
		// theme's lists are built once in onCreate.
		if (!TaxiService.getInstance().is_New_theme()) {
			startAddresses();
		}
	}

	/**
	 * Created in initTextViewSearch and cancelled in onStop; onStart does not recreate it.
	 */
	private Timer timer;

	/**
	 * While allowSearch is false, typed text stops the current search instead of starting one. The
	 * timer task sets it back to true once countAllowSearch reaches 2.
	 */
	private boolean allowSearch = true;
	private int countAllowSearch = 0;



	private void initTextViewSearch() {
		mSearchText = findViewById(R.id.autoCompleteTextView1);



		// The prefill is "<city>, " unless TaxiService holds earlier text other than "", the
		// map-point label or " , ", in which case that text is used.
		String beforeSearch = String.format("%s, ", TaxiService.getInstance().getCity());

		if (TaxiService.getInstance().getCur_aucomp_text().equals("") || TaxiService.getInstance().getCur_aucomp_text().equals(getString(R.string.map_point)) || TaxiService.getInstance().getCur_aucomp_text().equals(" , "))
			beforeSearch = beforeSearch;
		else beforeSearch = TaxiService.getInstance().getCur_aucomp_text();


		mSearchText.setText(beforeSearch);
		mSearchText.setSelection(beforeSearch.length());

		// Timer.schedule with a single delay runs the task once, 500 ms after setup. The task
		// posts its check to the UI thread because the timer runs on its own thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!allowSearch) {
							countAllowSearch++;
							if (countAllowSearch == 2) {
								countAllowSearch = 0;
								allowSearch = true;
								// When search is re-enabled, it searches at once if the field has
								// more than two characters.
								if (mSearchText.getText().length() > 2)
									autoComplete.search(String.valueOf(mSearchText.getText()));
							}
						}

					}
				});
			}
		}, 500);

		// The prefill text is passed to searchByGeoCode together with the query entered by Enter.
		final String finalBeforeSearch = beforeSearch;
		mSearchText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP runs one geocode search per press of Enter instead
				// of one for the down and one for the up event.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						autoComplete.searchByGeoCode(String.valueOf(mSearchText.getText()), finalBeforeSearch);
						return true;
					}
				}
				return false;
			}
		});
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sreach, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sreach, int start, int before, int count) {
			}

			public void afterTextChanged(Editable sreach) {
				// Text with a comma stores the part before the first comma as the autocomplete
				// city; for example, "Springfield, Oak St" stores "Springfield".
				String parts[] = sreach.toString().split(",");
				if (parts.length > 1)
					TaxiService.getInstance().setCity_autocompleate(parts[0]);
				// Empty text stops searching and restores top orders and nearby places. A blocked
				// search is stopped. A trailing space or fewer than three characters waits.
				// Otherwise the presenter searches, so "Oak" searches while "Oa" and "Oak " do
				// not.
				if (sreach.length() == 0 || sreach.toString().isEmpty()) {
					autoComplete.stopSearch();
					startAddresses();
					showLoader(false);
				} else if (!allowSearch) {
					autoComplete.stopSearch();
					return;
				} else if (sreach.length() > 0 && sreach.charAt(sreach.length() - 1) == ' ') {
					return;
				} else if (sreach.length() < 3) {
					return;
				} else {
					autoComplete.search(sreach.toString());
				}
			}
		});
	}

	/**
	 * Rebuilds the old-theme list from scratch: it clears list, adds the top-orders source chosen
	 * by item, shows them, then asks the presenter for places near mCurrentPosition.
	 * fillNearestPlaces adds nearby places after the top orders.
	 */
	private void startAddresses() {
		clearList();
		if (item == 1) {
			list.addAll(TaxiService.getInstance().getTopOrders());
		} else {
			list.addAll(TaxiService.getInstance().getTopOrdersTo());
		}
		fillList(list);
		autoComplete.nearestPlaces(mCurrentPosition);
	}

	@Override
	public void fillNearestPlaces(List<AddressPush> nearestPlaces) {
		list.addAll(nearestPlaces);
		fillList(list);
	}

	@Override
	public void clearList() {
		list.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies the given rows into points and hands points to the adapter. The parameter shadows the
	 * list field, and callers pass that field.
	 */
	private void fillList(List<AddressPush> list) {
		points.clear();
		points.addAll(list);
		mAdapter.setDataChanged(points);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void showLoader(boolean show) {
		progressbar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setActionDone(AddressPush result) {

		// A result whose point, country, city, street and entrance are all empty strings gets
		// oneStr as its point.
		if (result.getPoint().equals("") && result.getCountry().equals("") && result.getCity().equals("") && result.getStreet().equals("") && result.getEntrance().equals("")) {
			result.setPoint(result.getOneStr());
		}

		ArrayList<LatLng> nroute = Order.getInstance().get_route();

		// An index past the last road entry appends a new stop; otherwise the entry and the route
		// point at that index are replaced. Example: with a road of 2 entries, index 2 appends a
		// third and index 1 replaces the second. The list from get_route is changed and set back.
		if(TaxiService.getInstance().is_New_theme()) {
			if (TaxiService.getInstance().getAutoC_roads() > Order.getInstance().getRoad().size() - 1) {

				nroute.add(new LatLng(result.getLatitude(), result.getLongitude()));
				Order.getInstance().setRoute(nroute);


				Order.getInstance().getRoad().add(result);

			} else {

				nroute.set(TaxiService.getInstance().getAutoC_roads(), new LatLng(result.getLatitude(), result.getLongitude()));
				Order.getInstance().setRoute(nroute);

				Order.getInstance().getRoad().set(TaxiService.getInstance().getAutoC_roads(), result);

			}
		}

		// The new theme returns the address as JSON text, the old theme as the object itself.
		if (result != null) {
			if (TaxiService.getInstance().is_New_theme()){
				setResult(RESULT_OK,
						new Intent().putExtra(BUNDLE_RESULT, new Gson().toJson(result)));
			}else{
				setResult(RESULT_OK,
					new Intent().putExtra(BUNDLE_RESULT, result));
			}
			finish();
		}
	}




	@Override
	protected void onStop() {
		super.onStop();
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	/**
	 * Builds the new-theme list. A query longer than two characters after trimming goes to the
	 * autocomplete API, which shows its rows plus a trailing find row; a shorter one shows
	 * current_list, the favorites and history. Each call sets a fresh adapter, layout manager and
	 * click handler on the list view.
	 */
	public void getGeoCode(String s) {
		final String query = s.trim();
		adder.clear();

		final ProgressBar progressBar = findViewById(R.id.progressbar);

		// Example: " ab " trims to "ab", which has two characters and shows favorites; "abc" sends
		// a request.
		if (query.length()>2) {

			progressBar.setVisibility(View.VISIBLE);
			new GetNewGeoCode(AutoCompleteAddress.this, TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode(), query, sessiontoken, Locale.getDefault().toString()).getAutCompl(new GetNewGeoCode.CustomCallback() {
				@Override
				public void onSucess(String value) {
					AutoCompleteAddress.this.runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.GONE);

							Gson gson = new Gson();
							// One more row is appended to the reply's getMapAutocomplete list, so
							// the adapter sees the API rows followed by the sentinel.
							ParserAC reply = gson.fromJson(value, ParserAC.class);
							final List<MapReverseGeocodeV2> liste = reply.getMapAutocomplete();
							// Sentinel row: type "finder", precision -1, coordinates 0,0, labelled
							// with the no-options text and with the find text followed by the
							// query. Tapping it returns the query instead of an address.
							MapReverseGeocodeV2 ad = new MapReverseGeocodeV2();
							Geocode newgeo = new Geocode();

							newgeo.setPrecision(-1);
							newgeo.setEntrance("");
							newgeo.setHome("");
							newgeo.setStreet("");
							newgeo.setCity("");
							newgeo.setType("finder");
							newgeo.setIdPlacemark("");
							newgeo.setPlaceName("");

							Coords coordsadres = new Coords();
							coordsadres.setLat(0.0);
							coordsadres.setLng(0.0);
							newgeo.setCoords(coordsadres);



							ad.setGeocode(newgeo);
							ad.setMain(getString(R.string.nooptions));
							ad.setSecondary(getString(R.string.find)+query);
							liste.add(ad);





							final AutoCompleateAdapter adapter = new AutoCompleateAdapter(AutoCompleteAddress.this, liste);


							final LinearLayoutManager llm = new LinearLayoutManager(AutoCompleteAddress.this);
							llm.setOrientation(LinearLayoutManager.VERTICAL);

							RecyclerView rv = findViewById(R.id.list);
							rv.setLayoutManager(llm);

							adapter.notifyDataSetChanged();
							adapter.setOnItemClickListener(new AutoCompleateAdapter.OnItemClickListener() {
								@Override
								public void onItemClick(MapReverseGeocodeV2 autoComplete, final int listPosition) {




									// The last position is the sentinel, because it was appended
									// after all API rows.
									if (listPosition+1 == liste.size()){

										setResult(RESULT_OK,
												new Intent().putExtra(BUNDLE_ADD_NEW, query));
										AutoCompleteAddress.this.finish();


									}else if (autoComplete.getGeocode()==null) {

										progressBar.setVisibility(View.VISIBLE);


										new GetNewDetailGeoCode(AutoCompleteAddress.this, TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode(), autoComplete.getPlaceId(), sessiontoken, Locale.getDefault().toString()).getAutDetailCompl(new GetNewDetailGeoCode.CustomCallback() {
											@Override
											public void onSucess(String value) {
												// Each successful detail lookup here starts a new
												// session token and stores it in TaxiService for the
												// next search.
												sessiontoken = UUID.randomUUID().toString().replace("-", "");
												TaxiService.getInstance().setGeouuid(sessiontoken);

												AutoCompleteAddress.this.runOnUiThread(new Runnable() {
													public void run() {
														progressBar.setVisibility(View.GONE);


													}
												});

												Gson gson = new Gson();
												final  DetailGeoCode detail = gson.fromJson(value, DetailGeoCode.class);

												final AddressPush localadres = new AddressPush();
												// Without a decoded address only the row itself is
												// kept (below), and the click finishes with that.
												if (detail.getMapAutocompleteDecode() != null) {
													localadres.setCity(detail.getMapAutocompleteDecode().getCity());
													localadres.setStreet(detail.getMapAutocompleteDecode().getStreet());
													localadres.setHouse(detail.getMapAutocompleteDecode().getHome());
													localadres.setLatitude(detail.getMapAutocompleteDecode().getCoords().getLat());
													localadres.setLongitude(detail.getMapAutocompleteDecode().getCoords().getLng());
													localadres.set_PlaceName(detail.getMapAutocompleteDecode().getPlaceName());
												}
												// NewGeocode records the API id and the tapped row,
												// so the result carries the row itself alongside the
												// decoded fields.
												NewGeocode newGeocode = new NewGeocode();
												newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
												newGeocode.setMapReverseGeocodeV2(liste.get(listPosition));
												localadres.setAddressNew(newGeocode);

												// Kept so the ready button can accept this address
												// later if it turns out to be a street.
												adres_CLICK = localadres;

												TaxiService.getInstance().setAdressAuto(detail.getMapAutocompleteDecode());



												AutoCompleteAddress.this.runOnUiThread(new Runnable() {
													public void run() {


														// With no decoded address, the pick finishes with
														// the row alone. A street shows the ready button and
														// writes the street plus a space into the field,
														// which runs getGeoCode again on the trimmed street
														// text; the user can then pick a more exact row or
														// press ready. Any other type finishes at once.
														if (detail.getMapAutocompleteDecode()==null){
															ready.setVisibility(View.GONE);
															setActionDone(localadres);

														}else if (detail.getMapAutocompleteDecode().getType().equals("street")){
															ready.setVisibility(View.VISIBLE);
															edits=false;
															mSearchText.setText((localadres.getAddressNew().getMapReverseGeocodeV2().getMain())+" ");
															mSearchText.setSelection(mSearchText.getText().toString().length());
														}else{
															ready.setVisibility(View.GONE);

															setActionDone(localadres);
														}
													}
												});
											}

											@Override
											public void onFailure(String value) {
											}
										});
									}else{


										// The row already has a geocode, so the address is built
										// from it without a request and then goes through the same
										// three outcomes; here the type is read from the row's own
										// geocode.
										final AddressPush localadres = new AddressPush();
										localadres.setCity(liste.get(listPosition).getGeocode().getCity());
										localadres.setStreet(liste.get(listPosition).getGeocode().getStreet());
										localadres.setHouse(liste.get(listPosition).getGeocode().getHome());
										localadres.setLatitude(liste.get(listPosition).getGeocode().getCoords().getLat());
										localadres.setLongitude(liste.get(listPosition).getGeocode().getCoords().getLng());
										localadres.set_PlaceName(liste.get(listPosition).getGeocode().getPlaceName());
										NewGeocode newGeocode = new NewGeocode();
										newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
										newGeocode.setMapReverseGeocodeV2(liste.get(listPosition));
										localadres.setAddressNew(newGeocode);
										adres_CLICK = localadres;
										AutoCompleteAddress.this.runOnUiThread(new Runnable() {
											public void run() {
												if (liste.get(listPosition).getGeocode()==null){
													ready.setVisibility(View.GONE);
													setActionDone(localadres);

												}else if (liste.get(listPosition).getGeocode().getType().equals("street")){
													ready.setVisibility(View.VISIBLE);
													edits=false;
													mSearchText.setText((localadres.getAddressNew().getMapReverseGeocodeV2().getMain())+" ");
													mSearchText.setSelection(mSearchText.getText().toString().length());
												}else{
													ready.setVisibility(View.GONE);

													setActionDone(localadres);
												}
											}
										});


									}

								}

							});

							rv.setAdapter(adapter);
							// Scrolling the results hides the keyboard.
							rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
									@Override
									public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
										super.onScrollStateChanged(recyclerView, newState);
										hideKeyboard(AutoCompleteAddress.this);
									}
							}
							);

						}
					});
				}

				@Override
				public void onFailure(String value) {
					AutoCompleteAddress.this.runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			});




		}else {
			// Short query: lists favorites and history from current_list.
			final AutoCompleateAdapter adapter = new AutoCompleateAdapter(AutoCompleteAddress.this, current_list);

			// Click positions index into current_list through this local alias, which shadows the
			// adder field.
			final List<MapReverseGeocodeV2> adder = current_list;

			final LinearLayoutManager llm = new LinearLayoutManager(AutoCompleteAddress.this);
			llm.setOrientation(LinearLayoutManager.VERTICAL);

			RecyclerView rv = findViewById(R.id.list);
			rv.setLayoutManager(llm);

			adapter.notifyDataSetChanged();
			adapter.setOnItemClickListener(new AutoCompleateAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(MapReverseGeocodeV2 autoComplete, final int listPosition) {

					// Favorite or history rows without a geocode are resolved by place id. Unlike
					// the typed-search path, this does not rotate the session token, and
					// setActionDone is called before setAdressAuto stores the decoded address.
					if (autoComplete.getGeocode() == null) {
						progressBar.setVisibility(View.VISIBLE);
						new GetNewDetailGeoCode(AutoCompleteAddress.this, TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode(), autoComplete.getPlaceId(), sessiontoken, Locale.getDefault().toString()).getAutDetailCompl(new GetNewDetailGeoCode.CustomCallback() {
							@Override
							public void onSucess(String value) {

								AutoCompleteAddress.this.runOnUiThread(new Runnable() {
									public void run() {
										progressBar.setVisibility(View.GONE);


									}
								});
								Gson gson = new Gson();

								DetailGeoCode detail = gson.fromJson(value, DetailGeoCode.class);

								AddressPush localadres = new AddressPush();
								localadres.setCity(detail.getMapAutocompleteDecode().getCity());
								localadres.setStreet(detail.getMapAutocompleteDecode().getStreet());
								localadres.setHouse(detail.getMapAutocompleteDecode().getHome());
								localadres.setLatitude(detail.getMapAutocompleteDecode().getCoords().getLat());
								localadres.setLongitude(detail.getMapAutocompleteDecode().getCoords().getLng());
								localadres.set_PlaceName(detail.getMapAutocompleteDecode().getPlaceName());
								NewGeocode newGeocode = new NewGeocode();
								newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
								newGeocode.setMapReverseGeocodeV2(adder.get(listPosition));
								localadres.setAddressNew(newGeocode);
								AutoCompleteAddress.this.setActionDone(localadres);

								TaxiService.getInstance().setAdressAuto(detail.getMapAutocompleteDecode());

							}

							@Override
							public void onFailure(String value) {

							}
						});

					} else {

						// Rows with a geocode finish at once; unlike a typed search, a street here
						// is not offered for refining.
						AddressPush result = new AddressPush();
						result.setCity(adder.get(listPosition).getGeocode().getCity());
						result.setStreet(adder.get(listPosition).getGeocode().getStreet());
						result.setHouse(adder.get(listPosition).getGeocode().getHome());
						result.setLatitude(adder.get(listPosition).getGeocode().getCoords().getLat());
						result.setLongitude(adder.get(listPosition).getGeocode().getCoords().getLng());
						result.set_PlaceName(adder.get(listPosition).getGeocode().getPlaceName());
						NewGeocode newGeocode = new NewGeocode();
						newGeocode.setApi(String.valueOf(TaxiService.getInstance().getApi()));
						newGeocode.setMapReverseGeocodeV2(adder.get(listPosition));
						result.setAddressNew(newGeocode);

						setActionDone(result);
					}

				}

			});

			rv.setAdapter(adapter);
			rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					hideKeyboard(AutoCompleteAddress.this);
				}
			});



		}

	}

	/**
	 * Cleared at the start of each getGeoCode call.
	 */
	List<MapReverseGeocodeV2> adder = new ArrayList<>();
	/**
	 * Favorites followed by history, filled in onCreate and by GetHistory; shown when the query
	 * has fewer than three characters.
	 */
	List<MapReverseGeocodeV2> current_list = new ArrayList<>();
	String json_favor;
	Button ready;
	/**
	 * Last address resolved from a typed search, read by the ready button.
	 */
	AddressPush adres_CLICK;
	ScheduledExecutorService startLocatorExecut;
	String fav_element;
	/**
	 * Sent with autocomplete and detail requests and shared through TaxiService.getGeouuid.
	 */
	private String  sessiontoken;

	@Override
	public boolean setDisplayHomeAsUpEnabled(){
		return true;
	}



	/**
	 * Closes the soft keyboard for the focused view of ctx, which must be an Activity. With no
	 * focused view nothing happens, and any exception, such as one from a non-Activity context, is
	 * printed and swallowed.
	 */
	public static void hideKeyboard(Context ctx) {
		try {


			InputMethodManager inputManager = (InputMethodManager) ctx
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// check if no view has focus:
			View v = ((Activity) ctx).getCurrentFocus();
			if (v == null)
				return;

			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch (Exception e){e.printStackTrace();}
	}



    @Override
    public void onBackPressed() {
		TaxiService.getInstance().setUpdateMap(false);
		super.onBackPressed();
    }

	/**
	 * Fetches the user's history addresses for this service and customer. On success, on the UI
	 * thread, it marks each entry as type "history", appends them to current_list after the
	 * favorites, and renders with an empty query, which shows current_list. Failures are ignored.
	 */
	public void GetHistory(){
		new GetFavHistory(AutoCompleteAddress.this, TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode(),  Locale.getDefault().toString()).getHis(new GetFavHistory.CustomCallback() {
			@Override
			public void onSucess(String json) {

				AutoCompleteAddress.this.runOnUiThread(new Runnable() {
					public void run() {
						Gson gson = new Gson();

						GetTopAdress localadres = gson.fromJson(json, GetTopAdress.class);

						if (localadres!=null){
						if (localadres.getGetTopAddresses()!=null){
							for (int k = 0; k < localadres.getGetTopAddresses().size(); k++) {
								// Each history row must carry a geocode, or setType fails; with
								// it, the short-query click builds the address from that geocode
								// without a request.
								localadres.getGetTopAddresses().get(k).getGeocode().setType("history");
								current_list.add(localadres.getGetTopAddresses().get(k));
							}}}



						getGeoCode("");




					}
				});
			}

			@Override
			public void onFailure(String value) {

			}
		});
	}
}
