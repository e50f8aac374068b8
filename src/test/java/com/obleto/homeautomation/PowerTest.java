/*
 * Checks the power meter page against readings published on the server topic. The date line and
 * phase tiles show the newest reading and follow live ones, and the phase graph plots hourly
 * totals. The energy tab's graph sums energy per day, hour or month over a range picked in a date
 * dialog. reading() derives every phase value from four numbers, so the expected totals below
 * follow by arithmetic. A second meter in the same room also sends readings, and each test checks
 * they never show on this meter's page, even after a page is built for that meter.
 */
package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.obleto.homeautomation.smartPower.GraphFragment;
import com.obleto.homeautomation.smartPower.ShowPowerEventsFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standins.StandIns;

/** The power meter's readings, phase tiles and graphs, and its energy graph with the date filter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PowerTest {
    /**
     * Readings for both meters go through this one topic, so the page must pick them by deviceId.
     */
    private static final String EVENTS = "iot-2/type/Server/id/meter/evt/Events/fmt/json";
    private String meter, other;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        StandIns.reset();
        Seed.session("Acme", "alice01", "secret1");
        String room = Seed.room("living", "Living", "LivingRoom");
        meter = Seed.device(room, "meter", "Power", "Meter", "hub1", null);
        other = Seed.device(room, "meter2", "Power", "Garage meter", "hub1", null);
    }

    /** A meter's message: phase i has current c*i, voltage v+i, power p*i and energy e*i. */
    private static JSONObject reading(String id, String created, double c, double v, double p, double e) throws Exception {
        // Summing the three phases gives total current 6c, power 6p and energy 6e, and voltages
        // v+1, v+2, v+3; for example, e = 2.05 gives a total energy of 12.3.
        JSONObject value = new JSONObject();
        for (int i = 1; i <= 3; i++) {
            value.put("current" + i, c * i).put("voltage" + i, v + i).put("power" + i, p * i).put("energy" + i, e * i);
        }
        // created must be a yyyyMMddHHmmss string, parsed to a long.
        return new JSONObject().put("deviceId", id).put("type", "Power").put("value", value).put("created", Long.parseLong(created));
    }

    private static void recorded(String device, int count) {
        AppHost.waitFor(() -> {
            try {
                // Counts "created" keys in the raw response: n events split it into n+1 pieces, so
                // two events give 3 pieces and a count of 2.
                return Seed.call("GET", Seed.API + "/rooms/devices/" + device + "/events", null, Seed.token).split("\"created\"").length - 1 == count;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static HomeScreenActivity openMeter() {
        HomeScreenActivity home = Seed.openFirstDevice(2);
        // The phase grid appearing marks the meter page as built.
        AppHost.waitFor(() -> home.findViewById(R.id.GridViewPowerPhases) != null);
        return home;
    }

    private static List<Float> values(LineChart chart) {
        List<Float> values = new ArrayList<>();
        for (Entry e : chart.getData().getDataSets().get(0).getEntries()) {
            // Entries must sit at x indices 0, 1, 2 and so on with no gaps, so the returned list
            // lines up with the x labels.
            assertEquals(values.size(), e.getXIndex());
            values.add(e.getVal());
        }
        return values;
    }

    @Test
    public void tilesShowTheLatestReadingThenFollowTheMetersLiveOnes() throws Exception {
        // Taken from the device clock so the readings are dated today.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        Seed.publish(EVENTS, reading(meter, today + "081000", 1.5, 230, 300, 2.05));
        Seed.publish(EVENTS, reading(meter, today + "091000", 2.5, 231, 310, 3));
        recorded(meter, 2);

        HomeScreenActivity home = openMeter();
        TextView since = home.findViewById(R.id.textViewDate);
        // The date line ends with the time of the newest reading, 09:10.
        AppHost.waitFor(() -> since.getText().toString().endsWith("09:10:00 AM"));
        GridView tiles = home.findViewById(R.id.GridViewPowerPhases);
        // Tapping tile 1 flips it; its text still shows phase 1 of the newest reading, 2.5 × 1.
        tiles.performItemClick(tiles.getChildAt(1), 1, 1);
        assertEquals("Current : 2.5 A", ((TextView) tiles.getChildAt(1).findViewById(R.id.phaseCurrent)).getText().toString());
        // A flipped tile's view reused for a tile that is not flipped shows that tile's front.
        View reused = tiles.getAdapter().getView(0, tiles.getChildAt(1), tiles);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.phasesFlip1).getVisibility());

        // The phase graphs: one point per hour, oldest first (energyT = 6 x e per reading), not cut to whole numbers.
        LineChart total = home.findViewById(R.id.phasesGraph);
        AppHost.waitFor(() -> total.getData() != null);
        // The labels are the hours of the two readings, 8 and 9; the values are 6e, that is 6 ×
        // 2.05 = 12.3 and 6 × 3 = 18.
        assertEquals(Arrays.asList("8", "9"), total.getData().getXVals());
        assertEquals(Arrays.asList(12.3f, 18f), values(total));

        // Another meter's reading is not this one's; this meter's next one shows at once.
        Seed.publish(EVENTS, reading(other, today + "100500", 9, 9, 9, 9));
        Seed.publish(EVENTS, reading(meter, today + "101000", 4, 240, 400, 4));
        AppHost.waitFor(() -> since.getText().toString().endsWith("10:10:00 AM"));
        GridView live = home.findViewById(R.id.GridViewPowerPhases);
        // Tile 1 shows phase 1's current, 4 × 1. Tile 0's phaseVoltage field holds the total
        // power, 400 × (1 + 2 + 3) = 2400. Tile 3's phasePower field holds phase 3's voltage, 240
        // + 3 = 243.
        assertEquals("Current : 4.0 A", ((TextView) live.getChildAt(1).findViewById(R.id.phaseCurrent)).getText().toString());
        assertEquals("Power :  2400.0 W", ((TextView) live.getChildAt(0).findViewById(R.id.phaseVoltage)).getText().toString());
        assertEquals("Voltage :  243.0 V", ((TextView) live.getChildAt(3).findViewById(R.id.phasePower)).getText().toString());
        AppHost.screenshot(home, "j15_power");

        // Made again after a visit elsewhere, the page still shows this meter, though another meter's page was made since.
        ShowPowerEventsFragment.newInstance(other);
        // Opening settings replaces the page, as the vanished date line confirms, and back
        // rebuilds it.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.settings));
        AppHost.waitFor(() -> home.findViewById(R.id.textViewDate) == null);
        home.onBackPressed();
        AppHost.waitFor(() -> home.findViewById(R.id.textViewDate) != null
                && !((TextView) home.findViewById(R.id.textViewDate)).getText().toString().endsWith("--"));
        assertTrue(((TextView) home.findViewById(R.id.textViewDate)).getText().toString().endsWith("10:10:00 AM"));
    }

    /** Picks a date in the DatePickerDialog the tapped field opens. */
    private static void pick(Dialog filter, int field, int year, int month, int day) {
        // The previous latest dialog is kept so the wait can tell when the picker has opened.
        Dialog before = ShadowDialog.getLatestDialog();
        filter.findViewById(field).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is reduced by 1 because DatePicker months count from 0.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !picker.isShowing());
    }

    @Test
    public void energyGraphHasOnePointPerPeriodOfTheChosenRange() throws Exception {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String today = day.format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String first = day.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        // Today, the first of the month and the last day of the previous month come from the
        // clock. The remaining readings are fixed in 2024, and the 29 March and 1 May readings lie
        // outside the range picked later.
        String[] readings = {first + "000100", today + "000200", day.format(calendar.getTime()) + "120000",
                "20240330100000", "20240330130000", "20240402100000", "20240420090000", "20240501100000", "20240329100000"};
        for (int i = 0; i < readings.length; i++) {
            // Energy e is i + 1, so reading i has total energy 6(i + 1): 6, 12, 18 up to 54.
            Seed.publish(EVENTS, reading(meter, readings[i], 1, 230, 100, i + 1));
        }
        recorded(meter, readings.length);

        HomeScreenActivity home = openMeter();
        ((TabLayout) home.findViewById(R.id.tab_layout_power)).getTabAt(1).select();
        LineChart graph = home.findViewById(R.id.powerGraph);
        // First, this month up to today, daily.
        AppHost.waitFor(() -> graph.getData() != null);
        // This month up to today holds the first-of-month reading (6) and today's (12), one daily
        // point each, or a single 18 when today is the first; the previous month's reading is left
        // out.
        assertEquals(first.equals(today) ? Arrays.asList(18f) : Arrays.asList(6f, 12f), values(graph));
        // A graph page made for the other meter leaves this page's requests to this meter.
        GraphFragment.newInstance(other);

        home.findViewById(R.id.setGraphFilter).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.setGraphDates).performClick();
        // Applying without any date picked is refused with a toast.
        assertEquals("Select any Date", ShadowToast.getTextOfLatestToast());
        // Cancelled without dates: no period choice.
        filter.findViewById(R.id.cancelDialog_Graph).performClick();
        AppHost.waitFor(() -> !filter.isShowing());
        // The period radio group shows only after a date range has been applied.
        assertEquals(View.GONE, home.findViewById(R.id.radioGroup).getVisibility());

        home.findViewById(R.id.setGraphFilter).performClick();
        // Waits for a fresh dialog, not the cancelled one.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != filter);
        Dialog dates = ShadowDialog.getLatestDialog();
        pick(dates, R.id.setStartDate, 2024, 3, 30);
        pick(dates, R.id.setEndDate, 2024, 4, 20);
        // The end field shows day/month/year, with the month counted from 1 and not padded.
        assertEquals("20/4/2024", ((TextView) dates.findViewById(R.id.setEndDate)).getText().toString());
        dates.findViewById(R.id.setGraphDates).performClick();

        // Daily: 30 March (two readings), 2 and 20 April, each value at its day.
        AppHost.waitFor(() -> graph.getData().getXVals().size() == 3);
        assertEquals(Arrays.asList("Sat", "Tue", "Sat"), graph.getData().getXVals());
        assertEquals(Arrays.asList(54f, 36f, 42f), values(graph));
        // Daily is the period chosen once dates are applied.
        assertTrue(((android.widget.RadioButton) home.findViewById(R.id.radioDaily)).isChecked());

        home.findViewById(R.id.radioHourly).performClick();
        // Hourly splits 30 March into its 10:00 and 13:00 readings, 24 and 30, each labelled with
        // its weekday.
        AppHost.waitFor(() -> graph.getData().getXVals().size() == 4);
        assertEquals(Arrays.asList("Sat", "Sat", "Tue", "Sat"), graph.getData().getXVals());
        assertEquals(Arrays.asList(24f, 30f, 36f, 42f), values(graph));

        // Monthly: the whole of March and April, not May.
        home.findViewById(R.id.radioMonthly).performClick();
        // Monthly widens to whole months: March adds 29 March's 54 to 30 March's 54 for 108, April
        // is 36 + 42 = 78, and May's reading is left out.
        AppHost.waitFor(() -> graph.getData().getXVals().size() == 2);
        assertEquals(Arrays.asList(108f, 78f), values(graph));

        // Cancelled on a later use: the monthly graph and its choice stay.
        Dialog shown = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.setGraphFilter).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != shown);
        Dialog later = ShadowDialog.getLatestDialog();
        later.findViewById(R.id.cancelDialog_Graph).performClick();
        AppHost.waitFor(() -> !later.isShowing());
        // Cancelling keeps both the monthly choice and the graph's values.
        assertTrue(((RadioButton) home.findViewById(R.id.radioMonthly)).isChecked());
        assertEquals(Arrays.asList(108f, 78f), values(graph));
    }
}
