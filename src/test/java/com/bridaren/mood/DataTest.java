/*
 * Robolectric tests of LabelManager, covering saving, renaming, finding by name and icon, and
 * deleting labels. They also cover DateUtils, which adds a shown time in another offset only when
 * the offset differs from the device's zone.
 */
package com.bridaren.mood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bridaren.mood.data.LabelManager;
import com.bridaren.mood.model.Label;
import com.bridaren.mood.util.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void labelManagerStoresFindsAndForgetsLabels() {
        LabelManager manager = LabelManager.getInstance(context);
        Label label = Label.createNewLabel(4, "Run");
        // The first save assigns the id. The second save of the same object after a rename updates
        // that row, so one label remains.
        manager.saveLabel(label);
        assertTrue(label.hasLId());
        label.setActivityName("Jog");
        manager.saveLabel(label);
        assertEquals(1, manager.getAllLabels().size());
        assertEquals(label.getLId(), manager.findLabel("Jog", 4).getLId());
        // findLabel matches both the name and the icon number: the same name with icon 5 finds
        // nothing.
        assertNull(manager.findLabel("Jog", 5));
        // A null id list gives an empty result rather than an exception.
        assertTrue(manager.getLabelsByIds(null).isEmpty());
        manager.deleteLabel(label.getLId());
        assertNull(manager.getLabel(label.getLId()));
    }

    @Test
    public void timeWithOffsetOnlyForAnotherZone() {
        // In UTC, 10 * 3600000 ms after the epoch is 10:00, so the expected strings are fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Date date = new Date(10 * 3600000L);
        assertNull(DateUtils.formatTimeWithOffset(date, 0, "2"));
        // The offset is in milliseconds: 8 * 3600000 moves 10:00 to 18:00 in 24-hour style "2",
        // and the second value is the offset in whole hours.
        assertEquals("18:00", DateUtils.formatTimeWithOffset(date, 8 * 3600000, "2").first);
        assertEquals(Integer.valueOf(8), DateUtils.formatTimeWithOffset(date, 8 * 3600000, "2").second);
        // Style "1" gives the 12-hour form with AM.
        assertEquals("10:00 AM", DateUtils.formatTimeStyled(date, "1"));
    }
}
