package com.jalriza;

import android.database.Cursor;

import com.jalriza.serverdata.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppDriver {

    @Test
    public void signInBuildsLocalDatabaseAndOpensHome() {
        HomeActivity home = signedIn();
        Cursor c = DataService.getWritableDatabase().rawQuery("SELECT COUNT(*) FROM ARCustomer", null);
        c.moveToFirst();
        assertTrue(c.getInt(0) > 0);
        c.close();
        assertTrue(!server.sessions().isEmpty());
    }
}
