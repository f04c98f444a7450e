/*
 * Shows one row per tariff with its name, price text and picture, greys every row except the
 * selected one, and opens an info dialog from each row's info icon. Rows read the name and
 * car-type maps and the image, note and description lists by adapter position, while prices are
 * keyed by the car type as a string. A picture comes from a bundled drawable first, then from a
 * cached file under the app's external Files folder, and last from the service's HTTP image path,
 * after which it is saved to that folder. Tapping a row stores its position in the TaxiService
 * singleton and rebinds every row so that only that row is highlighted.
 */
package org.ta.easy.view.recycler;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.orderConfirm.FPresenterOrderConfirm;

public class RecyclerTariffListInfo extends RecyclerView.Adapter<RecyclerTariffListInfo.ViewHolder> {

    /**
     * Tariff names by adapter position; its size is the row count, so every other per-row map and
     * list needs an entry for each position from 0 to size-1.
     */
    HashMap<Integer, String> mTarifName;
    ArrayList<String> img_list;
    /**
     * Price HTML keyed by car type as a decimal string, such as key "3" for car type 3; the binder
     * treats null as no prices yet.
     */
    HashMap<String, String> pre_tarrifs_price;
    ArrayList<String> note_list;
    ArrayList<String> description_list;
    /**
     * Car type by adapter position, used to build the key into the price map.
     */
    HashMap<Integer, Integer> mTarifCartype = new HashMap<Integer, Integer>();
    ArrayList<Integer> tariff_image = new ArrayList<>();
    HashMap<Integer, Double> proporse_list = new HashMap<Integer, Double>();
    FPresenterOrderConfirm presenter;
    private final LayoutInflater mInflater;
    private final Context ctx;
    /**
     * Position of the last tapped row.
     */
    int item = 0;
    boolean IsFirst = true;
    private ItemClickListener mClickListener;
    Activity activity;

    /**
     * Progress bar outside the rows, shared by all of them: shown on a tap, hidden when a row's
     * image load succeeds or fails.
     */
    ProgressBar progressBar;
    ArrayList<Bitmap> bitmap_list = new ArrayList<>();

    // data is passed into the constructor
    public RecyclerTariffListInfo(Context context, HashMap<Integer, String> data, HashMap<Integer, Integer> tarif_data, HashMap<String, String> pre_tarrifs_price, HashMap<Integer, Double> proporse_list, Activity activity, ArrayList<String> img_list, ArrayList<String> note_list, ArrayList<String> description_list, ProgressBar progressBar) {
        this.mInflater = LayoutInflater.from(context);
        this.mTarifName = data;
        this.pre_tarrifs_price = pre_tarrifs_price;
        this.mTarifCartype = tarif_data;
        this.proporse_list = proporse_list;
        this.activity = activity;
        this.img_list = img_list;
        this.progressBar = progressBar;
        this.note_list = note_list;
        this.description_list = description_list;
        this.ctx = context;
    }



    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_tarif_list_info, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Writes the bitmap as a PNG into the cached file for fileName, and Bitmap.compress ignores
     * the quality value for PNG. getOutputMediaFile has already queued a load of that file into
     * img, and the queued load runs only after this method returns on the same thread, so the file
     * is written by then. Failures are only logged.
     */
    private void storeImage(String fileName, Bitmap image, ImageView img) {
        File pictureFile = getOutputMediaFile(fileName, img);
        if (pictureFile == null) {
            Log.d("ActionBottomDialog",
                    "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("ActionBottomDialog", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("ActionBottomDialog", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Builds <external storage>/Android/data/<package>/Files/<fileName> and returns null if the
     * name resolves outside that folder. As a side effect it posts a Glide load of the returned
     * file into img, with the default drawable as the error image.
     */
    private File getOutputMediaFile(String fileName, ImageView img) {

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                + ctx.getPackageName()
                + "/Files");

        final File mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);
        if (!isInsideDir(mediaStorageDir, mediaFile)) {
            return null;
        }
        // Posting defers the load until the caller has written the file.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Glide.with(activity).load(mediaFile).error(Glide.with(activity).load(R.drawable.defalt)).into(img);
            }
        });
        Log.e("loadd1", "sucDownLoadToFile");
        return mediaFile;

    }

    /**
     * Compares canonical paths, so dir /x/Files with the name "../a.png" gives /x/a.png, which
     * lacks the prefix /x/Files/ and returns false. The trailing separator stops a sibling folder
     * such as /x/FilesOld from passing, and any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int post) {

        // A position with no car type gives the key "null", so the price lookup misses and the row
        // shows empty text.
        final String mTarifName_item = mTarifName.get(post);
        String mTarifCartype_item = String.valueOf(mTarifCartype.get(post));
        holder.myTextView.setText(mTarifName_item);

        if (pre_tarrifs_price != null && pre_tarrifs_price.get(mTarifCartype_item) != null)
            holder.price_info.setText(Html.fromHtml(pre_tarrifs_price.get(mTarifCartype_item)));
        else
            holder.price_info.setText("");

        // The row spinner is hidden only once a price for this car type exists. Until then it
        // is shown, also on a row that showed another tariff's price before.
        if (pre_tarrifs_price != null && pre_tarrifs_price.size() > 0 && pre_tarrifs_price.get(mTarifCartype_item) != null)
            holder.progress_info_tarif_list.setVisibility(View.INVISIBLE);
        else
            holder.progress_info_tarif_list.setVisibility(View.VISIBLE);

        // Default look is a grey info icon and a rounded grey-stroked box at 40% opacity, which
        // the selected row overrides below. Every bind resets it because a recycled holder keeps
        // the previous row's styling.
        ImageView infoIcon = holder.item_tarif_list_img.findViewById(R.id.item_tarif_list_img);
        infoIcon.setBackgroundColor(Color.parseColor("#B3AFAF"));


        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xB3AFAF);
        gd.setStroke(1, Color.parseColor("#B3AFAF"));
        gd.setCornerRadius(10);
        holder.item_tariff_list_linaer.findViewById(R.id.item_tariff_list_linaer).setBackground(gd);
        holder.item_tariff_list_linaer.setAlpha(0.4f);
        // The selection is the adapter position stored in TaxiService by a row tap, compared here
        // with this row's position.
        if (post == TaxiService.getInstance().get_Cartype()) {
            infoIcon.setBackgroundColor(TaxiService.getInstance().getBrandColor());
            GradientDrawable gd1 = new GradientDrawable();
            gd1.setColor(0xFFFFFF); // Changes this drawbale to use a single color instead of a gradient
            gd1.setStroke(1, TaxiService.getInstance().getBrandColor());
            gd1.setCornerRadius(10);
            holder.item_tariff_list_linaer.findViewById(R.id.item_tariff_list_linaer).setBackground(gd1);
            holder.item_tariff_list_linaer.setAlpha(1f);
        }
        Log.e("dfksfkfs", String.valueOf(post));
        // The drawable name is "a" plus the image file name without its last four characters, so
        // "sedan.png" gives "asedan". getIdentifier returns 0 when no drawable of that name
        // exists.
        String img_name = "a" + img_list.get(post).substring(0, img_list.get(post).length() - 4);
        int imageResource = activity.getResources().getIdentifier(img_name, "drawable", activity.getPackageName());
        // Runs when loading the bundled drawable succeeds or fails.
        RequestListener listener_= new RequestListener<Drawable>() {
            // no bundled drawable: use the cached file, or download it from the service and cache it
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                        + ctx.getPackageName()
                        + "/Files");
                // The cache folder is created on first use. If it neither exists nor can be made,
                // nothing more is loaded.
                boolean dirReady = mediaStorageDir.exists() || mediaStorageDir.mkdirs();
                if (dirReady) {
                    String fileName = img_list.get(post);
                    final File mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);

                    // A file name that resolves outside the folder gets the default picture, with
                    // no download.
                    if (!isInsideDir(mediaStorageDir, mediaFile)) {
                        progressBar.setVisibility(View.GONE);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(activity).load(R.drawable.defalt).into(holder.imageView);
                            }
                        });
                    } else if (!mediaFile.exists()) {

                        // Not cached yet: fetch the picture from the service host over HTTP, then
                        // storeImage saves it and shows it from the saved file.
                        Glide.with(activity)
                                .asBitmap()
                                .load("http://" + TaxiService.getInstance().getIp() + "/taxi/images/tariffs/" + img_list.get(post))
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        progressBar.setVisibility(View.GONE);
                                        storeImage(img_list.get(post), resource, holder.imageView);

                                    }

                                    @Override
                                    public void onLoadCleared(Drawable placeholder) {
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        // A failed download hides the shared bar and shows the
                                        // default picture.
                                        progressBar.setVisibility(View.GONE);

                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("loadd1", "default");
                                                Glide.with(activity).load(R.drawable.defalt).into(holder.imageView);
                                            }
                                        });

                                    }
                                });
                    } else {
                        // Already cached: show the saved file, with the default drawable as the
                        // error image.
                        progressBar.setVisibility(View.GONE);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(activity).load(mediaFile).error(Glide.with(activity).load(R.drawable.defalt)).into(holder.imageView);
                                Log.e("loadd1", "sucFromSDCARD");
                            }
                        });

                    }
                }
                // Returning false leaves Glide to go on with its normal failure handling for this
                // request.
                return false;

            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide put the drawable on the target as usual.
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };

        // The info icon opens a dialog with this row's name, price, note, description and picture.
        holder.item_tarif_list_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final View dilog_view = LayoutInflater.from(activity).inflate(R.layout.dialog_tarif_info, null);
                final AlertDialog infoDialog = new AlertDialog.Builder(activity).create();
                TextView tarif_title_txt = dilog_view.findViewById(R.id.textView12);
                tarif_title_txt.setText(mTarifName_item);
                TextView tarif_price = dilog_view.findViewById(R.id.textView13);
                // The price is wrapped in three <big> levels. A missing price is concatenated as
                // the text "null".
                tarif_price.setText(Html.fromHtml("<big><big><big>" + pre_tarrifs_price.get(mTarifCartype_item) + "</big></big></big>"));
                TextView tarif_note = dilog_view.findViewById(R.id.textView14);
                tarif_note.setText(note_list.get(post));
                TextView tarif_description = dilog_view.findViewById(R.id.textView15);
                tarif_description.setText(description_list.get(post));

                ImageView tarif_imag = dilog_view.findViewById(R.id.imageView13);

                // Reuses the picture already shown in the row. If the row has no drawable yet, the
                // bitmap of the bundled default picture is used.
                BitmapDrawable tarif_imag_bitmap_drawble = (BitmapDrawable) holder.imageView.getDrawable();
                Bitmap resource = null;
                if (tarif_imag_bitmap_drawble != null)
                    resource = tarif_imag_bitmap_drawble.getBitmap();
                else {
                    BitmapDrawable bitmap_defult = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.defalt);
                    resource = bitmap_defult.getBitmap();
                }
                Glide.with(ctx)
                        .asBitmap()
                        .load(resource)
                        .into(tarif_imag);


                infoDialog.setView(dilog_view);
                Button tarif_ok_btn = dilog_view.findViewById(R.id.button7);

                // The OK button takes the brand colour, with a shifted colour when pressed,
                // focused or activated.
                set_buttons(tarif_ok_btn, TaxiService.getInstance().getBrandColor());


                tarif_ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        infoDialog.dismiss();
                    }
                });

                infoDialog.show();

            }
        });

        // Starts the load chain with the bundled drawable, and the listener takes over on failure.
        Glide.with(activity).load(imageResource).listener(listener_).into(holder.imageView);
    }




    // total number of rows
    @Override
    public int getItemCount() {
        // The row count comes from the name map alone.
        return mTarifName.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The info icon and its row box are restyled on every bind and on a tap.
         */
        ImageView imageView, item_tarif_list_img; // The thumb image to show
        TextView myTextView;
        TextView price_info;
        ProgressBar progress_info_tarif_list;
        LinearLayout item_tariff_list_linaer;

        ViewHolder(View itemView) {
            super(itemView);
            item_tarif_list_img = itemView.findViewById(R.id.item_tarif_list_img);
            item_tariff_list_linaer = itemView.findViewById(R.id.item_tariff_list_linaer);
            myTextView = itemView.findViewById(R.id.item_tarif_list_info_Name);
            imageView = itemView.findViewById(R.id.item_tarifList_info_imageView);
            price_info = itemView.findViewById(R.id.item_tarif_list_info_Price);
            progress_info_tarif_list = itemView.findViewById(R.id.progress_info_tarif_list);
            itemView.setOnClickListener(this);
        }



        @Override
        public void onClick(View view) {
            // Tells the listener first, then records the position both here and in TaxiService as
            // the selected car type, and styles this row at once.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
            item = getAdapterPosition();
            TaxiService.getInstance().set_Cartype(getAdapterPosition());
            item_tarif_list_img.findViewById(R.id.item_tarif_list_img).setBackground(ctx.getResources().getDrawable(R.drawable.info_icon));
            item_tariff_list_linaer.findViewById(R.id.item_tariff_list_linaer).setBackground(ctx.getResources().getDrawable(R.drawable.border_item_tarif_list_info));
            item_tariff_list_linaer.setAlpha(1.0f);

            IsFirst = false;
            // Rebinds every row so the old selection turns grey again and onBindViewHolder
            // highlights this one.
            notifyDataSetChanged();
            // The shared bar shows while the rebinds reload images, and their callbacks hide it
            // again.
            progressBar.setVisibility(View.VISIBLE);

        }
    }

    // convenience method for getting data at click position
    public String getItem(int id) {
        // Returns null for a position that has no name.
        return mTarifName.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * Pressed, focused and activated states use color_idd + 100 added to the packed ARGB int, and
     * every other state uses color_idd. For example, 0xFF2196F3 becomes 0xFF219757, because the
     * blue byte 0xF3 plus 100 carries into green.
     */
    public void set_buttons(Button t, int color_idd) {
        GradientDrawable gd1_ = new GradientDrawable();
        int color = color_idd + 100;
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_activated},
                new int[]{}
        };
        int[] colors = new int[]{
                color,
                color,
                color,
                color_idd
        };
        ColorStateList myList = new ColorStateList(states, colors);
        gd1_.setColor(myList);
        gd1_.setCornerRadius(10);
        t.setBackground(gd1_);
    }

}
