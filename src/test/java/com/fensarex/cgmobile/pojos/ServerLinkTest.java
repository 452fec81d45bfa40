package com.fensarex.cgmobile.pojos;

import static org.junit.Assert.assertTrue;

import com.fensarex.cgmobile.Phone;
import com.fensarex.cgmobile.utils.CTE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void loginSendsImeiAndVersion() throws Exception {
        phone.launch();
        phone.startServices();
        phone.until(() -> phone.sent("TEXT FW Ver: 3.01; VersionCode: 301"));
        assertTrue(phone.sent("IMEI " + Phone.IMEI));
        assertTrue(CTE.cgmobile.getStatusEnviarTrama() == 1);
    }
}
