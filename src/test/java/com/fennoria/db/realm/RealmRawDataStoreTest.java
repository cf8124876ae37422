package com.fennoria.db.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fennoria.db.DBConfig;
import com.fennoria.db.RawDataUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import twitter4j.Status;

/** The raw JSON store the app selects by default keeps a status in its file across a close and reopen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealmRawDataStoreTest {

    @Test
    public void savedStatusIsReadBackAfterReopen() {
        Context context = RuntimeEnvironment.getApplication();
        Realm.init(context);
        DBConfig.useRawDataStoreRealm = true;
        String json = "{\"id\":123,\"text\":\"hello\",\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\",\"user\":{\"id\":7,\"screen_name\":\"someone\"}}";

        // each call opens its own Realm instance and closes it; the last close drops the rows held in
        // memory, so the reads below come from the file
        assertTrue(RawDataUtil.saveRawJson(context, 0, 123L, json));
        assertTrue(MyRawDataRealm.getRealmFileSize(context) > 0);

        assertEquals(json, RawDataUtil.loadRawJson(context, 0, 123L));
        HashMap<Long, Status> statuses = new HashMap<>();
        assertEquals(1, RawDataUtil.loadRawDataToMap(context, 0, new ArrayList<>(Collections.singletonList(123L)), statuses, null));
        assertEquals("hello", statuses.get(123L).getText());
    }
}
