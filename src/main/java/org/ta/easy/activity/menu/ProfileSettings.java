package org.ta.easy.activity.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.base.BaseHelper;

/**
 * The rider's profile from the drawer: the stored name and phone of the current company's user
 * and the profile photo. A photo picked here is copied to the internal file "taxiadmin", which
 * the drawer header of MapAddressPickUp reloads each time it opens.
 */
public class ProfileSettings extends BaseActivity {

    private static final int PICK_PHOTO_CODE = 1212;

    private ImageView mPhoto;
    private File mPhotoFile;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_profile_settings;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The name and phone come from the local database for the current company, not from the
        // server.
        Customer customer = new BaseHelper(getApplicationContext()).getCustomer(getCurrentIdTaxi());
        ((TextView) findViewById(R.id.profile_name)).setText(customer.getName());
        ((TextView) findViewById(R.id.profile_phone)).setText(customer.getPhone());

        // The name is fixed, so each picked photo overwrites the previous one and the drawer
        // header finds it without any stored path.
        mPhotoFile = new File(getFilesDir(), "taxiadmin");
        mPhoto = findViewById(R.id.profile_photo);
        showPhoto();

        View.OnClickListener pick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any image type is accepted; the bytes are copied as they are, without
                // conversion.
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO_CODE);
            }
        };
        mPhoto.setOnClickListener(pick);
        // The photo and the button share one listener, so both open the same picker with the same
        // request code.
        findViewById(R.id.btnAction).setOnClickListener(pick);
        set_buttons(findViewById(R.id.btnAction), TaxiService.getInstance().getBrandColor());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, changes nothing and shows no toast.
        if (requestCode == PICK_PHOTO_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            if (savePhoto(data.getData()))
                showPhoto();
            else
                Toasty.error(getBaseContext(), R.string.profile_photo_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown the same way as in the drawer header. The image is cleared first, because setImageURI
     * does not reload a URI it already shows, and the file keeps its name when replaced.
     */
    private void showPhoto() {
        if (mPhotoFile.exists()) {
            mPhoto.setImageDrawable(null);
            // The URI has no scheme, so ImageView resolves it as a plain file path.
            mPhoto.setImageURI(Uri.parse(mPhotoFile.toString()));
        } else {
            mPhoto.setImageResource(R.drawable.ic_user);
        }
    }

    /**
     * Copies the picked image over the profile photo file; false when it cannot be read or
     * written.
     */
    private boolean savePhoto(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null)
                return false;
            // The output file is opened only after the source opened, so an unreadable pick leaves
            // the old photo as it was.
            try (OutputStream out = new FileOutputStream(mPhotoFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // The caller turns false into the profile_photo_failed toast.
            return false;
        }
    }
}
