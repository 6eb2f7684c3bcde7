/*
 * Each check feeds fixed input and compares the output. Only the device-id test touches the
 * application, whose context it hands to DeviceUtil.
 */
package com.telvitra.kongdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.telvitra.kongdoctor.utils.DeviceUtil;
import com.telvitra.kongdoctor.utils.LocationUtil;
import com.telvitra.kongdoctor.utils.PayResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of the app's helper classes: the pay answer, the distance and the device id. */
public class OwnClassesTest extends AppTestBase {

    @Test
    public void payResultSplitsTheAlipayAnswer() {
        PayResult paid = new PayResult("resultStatus={9000};memo={处理成功};result={partner=\"a\"&success=\"true\"}");
        assertEquals("9000", paid.getResultStatus());
        assertEquals("处理成功", paid.getMemo());
        // The braces are stripped only at the outer level, so the quotes and ampersands inside
        // result come back as sent.
        assertEquals("partner=\"a\"&success=\"true\"", paid.getResult());
        PayResult empty = new PayResult("resultStatus={6001};memo={};result={}");
        assertEquals("6001", empty.getResultStatus());
        // Empty braces give an empty string, not null.
        assertEquals("", empty.getMemo());
        // A null answer gives a null status rather than an exception.
        assertNull(new PayResult(null).getResultStatus());
    }

    @Test
    public void distanceIsTheGreatCircleInMetres() {
        assertEquals(0, LocationUtil.Distance(121.47, 31.23, 121.47, 31.23), 1e-6);
        // Arguments go longitude, latitude, longitude, latitude. Here only the latitude moves, by
        // one degree, and 111319.5 m is the arc of one degree on a sphere of radius 6378137 m,
        // held to within 1 m.
        assertEquals(111319.5, LocationUtil.Distance(121.0, 31.0, 121.0, 32.0), 1.0);
        assertEquals(LocationUtil.Distance(116.40, 39.90, 121.47, 31.23),
                LocationUtil.Distance(121.47, 31.23, 116.40, 39.90), 1e-6);
        assertEquals(1067000, LocationUtil.Distance(116.40, 39.90, 121.47, 31.23), 5000);
    }

    @Test
    public void theDeviceIdIsMadeOnceAndKept() {
        Context app = RuntimeEnvironment.getApplication();
        String id = DeviceUtil.getCachedUniqDeviceId(app);
        assertEquals(id, DeviceUtil.getCachedUniqDeviceId(app));
        // The no-argument form is checked only after the context form has run, and it must give
        // the same id.
        assertEquals(id, DeviceUtil.getCachedUniqDeviceId());
        assertEquals("0.0.1", DeviceUtil.getVersion(app));
    }
}
