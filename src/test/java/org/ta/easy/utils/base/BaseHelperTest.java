/*
 * Exercises BaseHelper against a real SQLite database under Robolectric: each test builds a helper
 * on the application context, writes rows through its add methods and checks what the matching
 * getters return. Together the tests cover company rows keyed by id, moving a rider from the
 * settingService preferences into the user table, opening a database left at schema version 21,
 * and settings rows stored under a type key.
 */
package org.ta.easy.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;

/**
 * The local tables as the start reads them back through SQLiteContentProvider: the company cache
 * that Loader falls back on, the stored rider (also after an update of the app), and the settings
 * rows.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseHelperTest {

    /**
     * The Robolectric application context; every helper, preferences file and database in these
     * tests is opened on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every company built here shares the same ip, so rows differ only by id_taxi and name.
     */
    private static TaxiService company(int id, String name) throws Exception {
        return new TaxiService(new JSONObject().put("id_taxi", id).put("name", name).put("ip", "dispatch.example"));
    }

    @Test
    public void companiesAreCachedOncePerIdAndReadBack() throws Exception {
        BaseHelper helper = new BaseHelper(context);
        helper.addCompany(company(1, "Blue").getContentValues());
        helper.addCompany(company(2, "Green").getContentValues());
        // Id 1 a second time with a new name: the assertions below expect this row to replace the
        // first, so the count stays 2 and the later name wins.
        helper.addCompany(company(1, "Blue renamed").getContentValues());

        assertEquals(2, helper.getCompanies().size());
        assertEquals("Blue renamed", helper.getCompanies(1).getName());
        assertEquals("dispatch.example", helper.getCompanies(2).getIp());
        // No company chosen: an empty service, never null.
        assertEquals(0, helper.getCompanies(0).getId());
    }

    @Test
    public void legacyRiderIsCarriedIntoTheUserTable() {
        BaseHelper helper = new BaseHelper(context);
        // Before anything is stored, id 5 is expected to give a Customer that is not known rather
        // than null.
        assertFalse(helper.getCustomer(5).isCustomerKnown());

        SharedPreferences p = context.getSharedPreferences("settingService", Context.MODE_PRIVATE);
        // Empty preferences leave nothing to move, so the returned Customer is expected to be
        // unknown.
        assertFalse(helper.addExistUser(p).isCustomerKnown());

        // The id written here, 5, is the key that getCustomer(5) finds below.
        p.edit().putInt("id", 5).putString("phone", "+380501112233").putString("code", "1234").commit();
        Customer moved = helper.addExistUser(p);

        assertTrue(moved.isCustomerKnown());
        assertEquals("+380501112233", helper.getCustomer(5).getPhone());
        // An id never stored stays unknown, so the lookup goes by id and does not return just any
        // stored rider.
        assertFalse(helper.getCustomer(6).isCustomerKnown());
    }

    @Test
    public void anUpdateKeepsTheRiderThatTheVersionBeforeStored() {
        // the database as the app's version before (21) left it, a rider signed in
        SQLiteDatabase before = context.openOrCreateDatabase("taxiadmin.db", Context.MODE_PRIVATE, null);
        // Only the user table is made, and the raw INSERT fills its srv_id, phone and code
        // columns; the file name has to be the one BaseHelper opens, or the lookup below would
        // read an empty database.
        new UserTable().onCreate(before);
        before.execSQL("INSERT INTO user (srv_id, phone, code) VALUES (5, '+380501112233', '1234')");
        before.setVersion(21);
        // Closing releases the file before BaseHelper opens it with the stored version 21.
        before.close();

        assertEquals("+380501112233", new BaseHelper(context).getCustomer(5).getPhone());
    }

    @Test
    public void settingsRowIsReplacedUnderTheSameKey() throws Exception {
        BaseHelper helper = new BaseHelper(context);
        // Two settings rows saved in turn; reading back under TaxiServiceInfo.TYPE is expected to
        // give the second, so a later save replaces the earlier one under the same key.
        helper.addSettings(new TaxiServiceInfo(new JSONObject().put("name", "First")).getContentValues());
        helper.addSettings(new TaxiServiceInfo(new JSONObject().put("name", "Second")).getContentValues());

        assertEquals("Second", new TaxiServiceInfo(helper.getSettings(TaxiServiceInfo.TYPE)).getName());
    }
}
