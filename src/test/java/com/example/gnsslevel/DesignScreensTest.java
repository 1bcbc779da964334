/*
 * Robolectric tests for the design screens: single slope, three-point base height, dual slope,
 * flat base height and boundary collection. Each test places the receiver with at(x, y, height,
 * status); status 4 is accepted and 5 draws the not-fix tip. Buttons are pressed by name through
 * click, time passes through tick and the last toast is read through tip. Most tests change
 * GnssLevelPara and WorkActivity statics, so reset restores them before each test and silence
 * undoes Screens and Devices state after it. Plane results are read back by evaluating gFlatA,
 * gFlatB and gFlatC at the stored mark coordinates.
 */
package com.example.gnsslevel;

import static com.example.gnsslevel.Screens.at;
import static com.example.gnsslevel.Screens.click;
import static com.example.gnsslevel.Screens.open;
import static com.example.gnsslevel.Screens.run;
import static com.example.gnsslevel.Screens.str;
import static com.example.gnsslevel.Screens.text;
import static com.example.gnsslevel.Screens.tick;
import static com.example.gnsslevel.Screens.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.example.gnsslevel.Activity.FlatBaseHeightActivity;
import com.example.gnsslevel.Activity.FlatBaseHeightAroundActivity;
import com.example.gnsslevel.Activity.SetBaseHeight;
import com.example.gnsslevel.Activity.SetDualSlopActivity;
import com.example.gnsslevel.Activity.SingleSlopSetActivity;
import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.Measure.MeasureComplete;
import com.example.gnsslevel.Measure.measureUtils;
import com.example.gnsslevel.Util.My3DPoint;
import com.example.gnsslevel.Util.vec3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/** The plane and base-height screens: marks from the receiver's positions, linked fields, the planes they compute. */
@RunWith(RobolectricTestRunner.class)
public class DesignScreensTest {
    /**
     * Statics outlive a single test in the same JVM, so every flag, distance and mode is returned
     * to its starting value and both flats are replaced with new MyFlatUtils objects.
     */
    @Before
    public void reset() {
        Screens.realSpinners(true);
        GnssLevelPara.gEndCollect = false;
        GnssLevelPara.gStartCollect = false;
        GnssLevelPara.gFlatMode = 0;
        GnssLevelPara.gCollectMode = 0;
        GnssLevelPara.gShovelHeight = 0;
        GnssLevelPara.gABDis = GnssLevelPara.gBCDis = 0;
        WorkActivity.gTestValv = false;
        WorkActivity.gTestOff = 0;
        WorkActivity.gMyABFlat = new MyFlatUtils();
        WorkActivity.gMyBCFlat = new MyFlatUtils();
        GnssLevelPara.gValvOrientionIsForward = true;
    }

    @After
    public void silence() throws Exception {
        // realSpinners is switched on in reset and off here, so it does not stay on after this
        // class; @After runs even when a test fails.
        Screens.realSpinners(false);
        Devices.silence();
    }

    /**
     * Locale.ENGLISH keeps the decimal point a dot, so 1.0 formats as "1.00" whatever the default
     * locale; screen text is compared against this form.
     */
    private static String f2(double v) {
        return String.format(Locale.ENGLISH, "%.2f", v);
    }

    /** Types into a field as the user does: the field has the focus. */
    private static void typeIn(Activity a, int id, String text) {
        TextView v = a.findViewById(id);
        // Fails the test if the view cannot take focus, for example when it is not focusable.
        assertTrue(v.requestFocus());
        v.setText(text);
    }

    // the design surface at the marked points A, B, C
    private static double zA() {
        // The design plane is z = gFlatA·x + gFlatB·y + gFlatC; these three helpers give its
        // height at the stored A, B and C coordinates.
        return GnssLevelPara.gFlatA * GnssLevelPara.gSlopAX + GnssLevelPara.gFlatB * GnssLevelPara.gSlopAY + GnssLevelPara.gFlatC;
    }

    private static double zB() {
        return GnssLevelPara.gFlatA * GnssLevelPara.gSlopBX + GnssLevelPara.gFlatB * GnssLevelPara.gSlopBY + GnssLevelPara.gFlatC;
    }

    private static double zC() {
        return GnssLevelPara.gFlatA * GnssLevelPara.gSlopCX + GnssLevelPara.gFlatB * GnssLevelPara.gSlopCY + GnssLevelPara.gFlatC;
    }

    private static void assertPlaneSet(Activity a, int mode) {
        // A finished design ends collection, stores the plane mode, returns result code 3 and
        // closes the screen; below, mode 1 is single slope, 2 three-point and 3 dual slope.
        assertTrue(GnssLevelPara.gEndCollect);
        assertFalse(GnssLevelPara.gStartCollect);
        assertEquals(mode, GnssLevelPara.gFlatMode);
        assertEquals(3, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void singleSlopMarksNeedAFixAndFiveMetres() throws Exception {
        run();
        SingleSlopSetActivity a = open(SingleSlopSetActivity.class);
        tick(a, 0);
        // Status 5 at A: the press is refused with the not-fix tip and nothing is stored.
        at(0, 0, 10, 5);
        click(a, "btSingleAClicked");
        assertEquals(str(R.string.gnss_not_fix), tip());
        LocationInfo pointA = at(0, 0, 10, 4);
        click(a, "btSingleAClicked");
        // Delta 0: A is stored exactly at the receiver's easting.
        assertEquals(pointA.getX(), GnssLevelPara.gSlopAX, 0);
        // B only 3 m from A is under the five-metre minimum and is refused with the too-short tip.
        at(3, 0, 10, 4);
        tick(a, 1);
        click(a, "btSingleBClicked");
        assertEquals(str(R.string.ab_too_short), tip());
        // (30, 40) is 50 m from A and 0.5 m lower, so the offset field shows 0.50 and the slope
        // field offset × 100 / distance, which reads 1.00 at exactly 50 m.
        at(30, 40, 9.5, 4);
        tick(a, 1);
        click(a, "btSingleBClicked");
        assertEquals(50, GnssLevelPara.gABDis, 0.5);
        assertEquals("0.50", text(a, R.id.et_singleSlopabHeightOff));
        assertEquals(f2(50 / GnssLevelPara.gABDis), text(a, R.id.et_singleSlopab));
        // A marked again here: B is to be marked again, and not on the new A
        click(a, "btSingleAClicked");
        // tx_singleBOk hidden means B no longer counts as marked.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tx_singleBOk).getVisibility());
        tick(a, 1);
        click(a, "btSingleBClicked");
        // A was re-marked at (30, 40), so B at the same spot is 0 m away and refused, and gABDis
        // keeps the earlier 50.
        assertEquals(str(R.string.ab_too_short), tip());
        assertEquals(50, GnssLevelPara.gABDis, 0.5);
    }

    @Test
    public void singleSlopFieldsAreLinkedByTheDistance() {
        // gABDis is set before the screen opens, so the linked fields use 50 m without any marks.
        GnssLevelPara.gABDis = 50;
        SingleSlopSetActivity a = open(SingleSlopSetActivity.class);
        // Slope 2 over 50 m gives offset 2 × 50 / 100 = 1.00; the reverse, 0.25 m over 50 m, gives
        // slope 0.50.
        typeIn(a, R.id.et_singleSlopab, "2");
        assertEquals("1.00", text(a, R.id.et_singleSlopabHeightOff));
        typeIn(a, R.id.et_singleSlopabHeightOff, "0.25");
        assertEquals("0.50", text(a, R.id.et_singleSlopab));
    }

    @Test
    public void singleSlopPlaneRunsThroughAAndDropsTheOffsetAtB() throws Exception {
        run();
        SingleSlopSetActivity a = open(SingleSlopSetActivity.class);
        tick(a, 0);
        at(0, 0, 10, 4);
        click(a, "btSingleAClicked");
        at(30, 40, 9.8, 4);
        tick(a, 1);
        click(a, "btSingleBClicked");
        // B's measured 9.8 does not set the plane: the typed offset 0.5 below A's 10 puts it at
        // 9.5 at B.
        typeIn(a, R.id.et_singleSlopabHeightOff, "0.5");
        click(a, "btSingleCalcClicked");
        assertEquals(10, zA(), 1e-6);
        assertEquals(9.5, zB(), 1e-6);
        assertPlaneSet(a, 1);
    }

    @Test
    public void slopeFieldLeftEmptyIsRefused() throws Exception {
        SingleSlopSetActivity single = open(SingleSlopSetActivity.class);
        Screens.type(single, R.id.et_singleSlopabHeightOff, "0.5");
        // An empty slope field is refused even with a valid offset, and the screen stays open.
        Screens.type(single, R.id.et_singleSlopab, "");
        click(single, "btSingleCalcClicked");
        assertEquals(str(R.string.height_off_incorrect), tip());
        assertFalse(single.isFinishing());

        run();
        SetDualSlopActivity a = open(SetDualSlopActivity.class);
        at(0, 0, 50, 4);
        click(a, "btDualSlopAClicked");
        at(16, 12, 49.7, 4);
        click(a, "btDualSlopbClicked");
        Screens.type(a, R.id.et_dualslopab, "");
        click(a, "btdualSlopCalcClicked");
        assertEquals(str(R.string.height_off_incorrect), tip());
        Screens.type(a, R.id.et_dualslopab, "1.5");
        Screens.type(a, R.id.et_dualslopbcHeightOff, "0.2");
        // A lone "-" in the BC slope is refused as well, although the AB slope and the BC offset
        // are valid.
        Screens.type(a, R.id.et_dualslopbc, "-");
        click(a, "btdualSlopCalcClicked");
        assertEquals(str(R.string.height_off_incorrect), tip());
        assertFalse(a.isFinishing());
    }

    @Test
    public void threePointMarksNeedAFixAndFiveMetresFromA() throws Exception {
        run();
        SetBaseHeight a = open(SetBaseHeight.class);
        at(0, 0, 10, 4);
        // B before any A is refused with mark_a_fist; C 2 m from A is then refused as too short.
        click(a, "btBClicked");
        assertEquals(str(R.string.mark_a_fist), tip());
        click(a, "btAClicked");
        at(2, 0, 10, 4);
        click(a, "btCClicked");
        assertEquals(str(R.string.ab_too_short), tip());
        // Status 5 refuses B even at a valid distance.
        at(20, 0, 9.7, 5);
        click(a, "btBClicked");
        assertEquals(str(R.string.gnss_not_fix), tip());
        at(20, 0, 9.7, 4);
        click(a, "btBClicked");
        // C at (10, 20) is √500 ≈ 22.36 m from both A and B; the AC offset is A's 10 minus C's 9.6
        // = 0.40, and the AB slope is 0.30 × 100 / 20 = 1.50.
        at(10, 20, 9.6, 4);
        click(a, "btCClicked");
        assertEquals(20, GnssLevelPara.gABDis, 0.2);
        assertEquals(Math.sqrt(500), GnssLevelPara.gBCDis, 0.2);
        assertEquals("0.30", text(a, R.id.et_slopabHeightOff));
        assertEquals(f2(30 / GnssLevelPara.gABDis), text(a, R.id.et_slopab));
        assertEquals("0.40", text(a, R.id.et_slopacHeightOff));
    }

    @Test
    public void threePointFieldsAreLinkedByTheDistances() {
        GnssLevelPara.gABDis = 20;
        GnssLevelPara.gBCDis = 40;
        SetBaseHeight a = open(SetBaseHeight.class);
        // AB slope 1.5 over gABDis 20 gives 0.30; the AC offset 0.2 is converted with gBCDis 40,
        // giving 0.2 × 100 / 40 = 0.50.
        typeIn(a, R.id.et_slopab, "1.5");
        assertEquals("0.30", text(a, R.id.et_slopabHeightOff));
        typeIn(a, R.id.et_slopacHeightOff, "0.2");
        assertEquals("0.50", text(a, R.id.et_slopac));
    }

    @Test
    public void threePointPlaneRunsThroughAAndTheOffsetsAtBAndC() throws Exception {
        run();
        SetBaseHeight a = open(SetBaseHeight.class);
        at(0, 0, 10, 4);
        click(a, "btAClicked");
        at(20, 0, 9.9, 4);
        click(a, "btBClicked");
        at(10, 20, 9.9, 4);
        click(a, "btCClicked");
        // The typed offsets, not the measured 9.9 at B and C, set the plane: 10 − 0.2 = 9.8 at B
        // and 10 − 0.4 = 9.6 at C.
        typeIn(a, R.id.et_slopabHeightOff, "0.2");
        typeIn(a, R.id.et_slopacHeightOff, "0.4");
        click(a, "btCalcClicked");
        assertEquals(10, zA(), 1e-6);
        assertEquals(9.8, zB(), 1e-6);
        assertEquals(9.6, zC(), 1e-6);
        assertPlaneSet(a, 2);
    }

    @Test
    public void dualSlopMarksNeedAFixAndFiveMetresEach() throws Exception {
        run();
        SetDualSlopActivity a = open(SetDualSlopActivity.class);
        at(0, 0, 10, 4);
        click(a, "btDualSlopAClicked");
        at(3, 0, 10, 4);
        // On this screen B must be 5 m from A and C 5 m from B: (20, 3) is only 3 m from B at (20,
        // 0).
        click(a, "btDualSlopbClicked");
        assertEquals(str(R.string.ab_too_short), tip());
        at(20, 0, 9.7, 4);
        click(a, "btDualSlopbClicked");
        at(20, 3, 9.7, 4);
        click(a, "btDualSlopCClicked");
        assertEquals(str(R.string.ab_too_short), tip());
        at(20, 20, 9.6, 5);
        click(a, "btDualSlopCClicked");
        assertEquals(str(R.string.gnss_not_fix), tip());
        at(20, 20, 9.6, 4);
        click(a, "btDualSlopCClicked");
        assertEquals(20, GnssLevelPara.gABDis, 0.2);
        assertEquals(20, GnssLevelPara.gBCDis, 0.2);
        // Unlike the three-point screen, the second offset is taken from B: 9.7 − 9.6 = 0.10,
        // while the first is 10 − 9.7 = 0.30.
        assertEquals("0.30", text(a, R.id.et_dualslopabHeightOff));
        assertEquals("0.10", text(a, R.id.et_dualslopbcHeightOff));
    }

    @Test
    public void dualSlopChartsTheHeightAndTheDistanceToA() throws Exception {
        run();
        SetDualSlopActivity a = open(SetDualSlopActivity.class);
        tick(a, 2);
        at(0, 0, 10, 4);
        click(a, "btDualSlopAClicked");
        LocationInfo p = at(6, 8, 9.9, 4);
        tick(a, 3);
        View chart = a.findViewById(R.id.chart_connectData);
        // The chart's private mValues list is read by reflection; after these ticks it holds three
        // values, the third being the latest height 9.9 as a float.
        Field values = chart.getClass().getDeclaredField("mValues");
        values.setAccessible(true);
        assertEquals(3, ((List<?>) values.get(chart)).size());
        assertEquals(9.9f, (Float) ((List<?>) values.get(chart)).get(2), 1e-6);
        // (6, 8) is 10 m from A at the origin, so the screen shows "10.00 m".
        double toA = Math.hypot(p.getX() - GnssLevelPara.gSlopAX, p.getY() - GnssLevelPara.gSlopAY);
        assertEquals(f2(toA) + " m", text(a, R.id.tv_disToPointA));
    }

    @Test
    public void dualSlopFieldsAreLinkedByTheDistances() {
        GnssLevelPara.gABDis = 20;
        GnssLevelPara.gBCDis = 40;
        SetDualSlopActivity a = open(SetDualSlopActivity.class);
        // Offset 0.3 over gABDis 20 gives slope 1.50; BC slope 0.5 over gBCDis 40 gives offset 0.5
        // × 40 / 100 = 0.20.
        typeIn(a, R.id.et_dualslopabHeightOff, "0.3");
        assertEquals("1.50", text(a, R.id.et_dualslopab));
        typeIn(a, R.id.et_dualslopbc, "0.5");
        assertEquals("0.20", text(a, R.id.et_dualslopbcHeightOff));
    }

    @Test
    public void dualSlopPlanesPassThroughTheMarkedPoints() throws Exception {
        WorkActivity work = run();
        SetDualSlopActivity a = open(SetDualSlopActivity.class);
        // B is 20 m from A and 0.30 lower; C is √928 ≈ 30.46 m from B and 0.15 lower.
        double[][] marks = {{0, 0, 50}, {16, 12, 49.7}, {28, 40, 49.55}};
        String[] buttons = {"btDualSlopAClicked", "btDualSlopbClicked", "btDualSlopCClicked"};
        for (int i = 0; i < 3; i++) {
            at(marks[i][0], marks[i][1], marks[i][2], 4);
            click(a, buttons[i]);
        }
        click(a, "btdualSlopCalcClicked");
        // The AB flat's end point and the BC flat's start point share one easting, so the two
        // planes meet at B.
        assertEquals(WorkActivity.gMyABFlat.getgPB().easting, WorkActivity.gMyBCFlat.getgPA().easting, 0);
        assertPlaneSet(a, 3);
        // with the offsets the screen filled in, the main screen's deviation at each marked point
        for (double[] m : marks) {
            at(m[0], m[1], m[2], 4);
            Screens.idle();
            String off = text(work, R.id.tv_heightOff);
            // tv_heightOff ends in "cm"; after stripping it each marked point must read within 0.2
            // of zero.
            assertEquals(off, 0, Double.parseDouble(off.replace("cm", "")), 0.2);
        }
    }

    @Test
    public void designScreensStopTheirTimersWhenClosed() throws Exception {
        Screens.closingEndsTimers(FlatBaseHeightActivity.class, FlatBaseHeightAroundActivity.class, SetBaseHeight.class,
                SetDualSlopActivity.class, SingleSlopSetActivity.class);
    }

    @Test
    public void flatBaseHeightCountsFixedSecondsAndEndsTheCollection() throws Exception {
        run();
        // With gStartCollect already true the collect-mode tip is GONE, and three ticks at status
        // 4 count 3 and show the fix status.
        GnssLevelPara.gStartCollect = true;
        FlatBaseHeightActivity a = open(FlatBaseHeightActivity.class);
        tick(a, 0);
        assertEquals(View.GONE, a.findViewById(R.id.tv_collect_mode_tip).getVisibility());
        at(0, 0, 10, 4);
        tick(a, 3);
        assertEquals("3", text(a, R.id.tv_collevtCount));
        assertEquals(str(R.string.gnss_fix), text(a, R.id.tv_flatModePageGnssStatus));
        click(a, "btFlatModePageEnsureClicked");
        assertEquals(3, shadowOf(a).getResultCode());
        assertTrue(GnssLevelPara.gEndCollect);
        assertFalse(GnssLevelPara.gStartCollect);
    }

    /**
     * Waits up to 3000 ms for the last controller value under 0x201 to carry the given action in
     * its first byte; the shovel test expects 1, then 2, then 0.
     */
    private static boolean valve(int action) throws Exception {
        return Devices.await(() -> {
            byte[] v = Devices.controller().last(0x201);
            return v != null && v[0] == action;
        }, 3000);
    }

    @Test
    public void shovelHeightIsMeasuredThroughTheValveTest() throws Exception {
        run();
        FlatBaseHeightAroundActivity a = open(FlatBaseHeightAroundActivity.class);
        tick(a, 0);
        // The height rises from 1.20 to 1.85 across the valve steps, so gShovelHeight becomes 1.85
        // − 1.20 = 0.65, collection starts and the tip shows the value.
        at(0, 0, 1.20, 4);
        click(a, "btStartMeasureShovelHeightClicked");
        assertTrue(valve(1));
        tick(a, 20);
        assertTrue(valve(2));
        at(0, 0, 1.85, 4);
        tick(a, 20);
        assertTrue(valve(0));
        assertFalse(WorkActivity.gTestValv);
        assertEquals(0.65f, GnssLevelPara.gShovelHeight, 1e-4);
        assertTrue(GnssLevelPara.gStartCollect);
        assertTrue(tip().contains("0.65"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_collectInfo).getVisibility());
        tick(a, 2);
        // fixed seconds collected: the one that ended the measurement and two more
        assertEquals(str(R.string.points_num) + ":3", text(a, R.id.tv_collevtCount));
    }

    @Test
    public void shovelHeightMeasurementStopsWithoutFix() throws Exception {
        run();
        FlatBaseHeightAroundActivity a = open(FlatBaseHeightAroundActivity.class);
        tick(a, 0);
        at(0, 0, 1.20, 4);
        click(a, "btStartMeasureShovelHeightClicked");
        // Losing status 4 during the measurement stops the valve test within one tick and shows
        // the wait tip.
        at(0, 0, 1.20, 5);
        tick(a, 1);
        assertFalse(WorkActivity.gTestValv);
        assertEquals(str(R.string.gnss_not_fix_wait), tip());
    }

    @Test
    public void boundaryCollectionCompletesOnlyOnceStarted() throws Exception {
        FlatBaseHeightAroundActivity a = open(FlatBaseHeightAroundActivity.class);
        // Before gStartCollect is set the complete button only shows a tip and leaves the screen
        // open.
        click(a, "btCompleteMeasureShovelHeightClicked");
        assertEquals(str(R.string.complete_collect_point), tip());
        assertFalse(a.isFinishing());
        GnssLevelPara.gStartCollect = true;
        click(a, "btCompleteMeasureShovelHeightClicked");
        assertTrue(GnssLevelPara.gEndCollect);
        assertEquals(3, shadowOf(a).getResultCode());
    }

    /** The field grid of a drive around (corners size metres apart, heights h); done counts field and volume passes. */
    private static measureUtils field(int[] done, double size, double... h) {
        measureUtils m = new measureUtils(Robolectric.buildActivity(Activity.class).setup().get(), new MeasureComplete() {
            @Override
            public void onMeasureComplte() {
                done[0]++;
            }

            @Override
            public void onCalcVolumeComplte(float volume) {
                done[1]++;
            }
        });
        // Corners (0,0), (size,0), (0,size), (size,size) take the heights in that order; the grid
        // has 2 × size + 1 points per side, 21 for 10 m and 41 for 20 m.
        double[][] corners = {{0, 0}, {size, 0}, {0, size}, {size, size}};
        for (int i = 0; i < 4; i++) {
            m.collectList.add(new vec3(corners[i][0], corners[i][1], h[i]));
        }
        m.setgAverageHeight(45.01f);
        return m;
    }

    /**
     * Returns NaN when no grid point has those integer coordinates, and NaN fails any float
     * assertEquals, so a missing cell fails the test.
     */
    private static float cell(measureUtils m, int x, int y) {
        for (My3DPoint p : m.getFieldElvList()) {
            if (p.x == x && p.y == y) {
                return p.z;
            }
        }
        return Float.NaN;
    }

    @Test
    public void fieldGridKeepsTheFarSamplesAndTheVolumePassColoursEveryCell() throws Exception {
        int[] done = new int[2];
        measureUtils m = field(done, 10, 45.00, 45.02, 45.01, 45.015);
        m.calcFieldElv();
        assertTrue(Devices.await(() -> done[0] == 1, 10000));
        assertEquals(21, m.getgMaxX());
        // Grid steps are half a metre: the corner at x = 10 m sits at index 20 and keeps its
        // height 45.02.
        assertEquals(45.02f, cell(m, 20, 0), 1e-6);
        assertEquals(45.01f, cell(m, 0, 20), 1e-6);
        assertEquals(45.015f, cell(m, 20, 20), 1e-6);

        // every cell lies within 3 cm of the average: one normal run, again after the volume pass
        m.calcEarthVolum();
        assertTrue(Devices.await(() -> done[1] == 1, 10000));
        assertEquals(1, m.gTotalCover.size());
        // The single cover group holds, at index 3, all 21 × 21 = 441 cells.
        assertEquals(21 * 21, m.gTotalCover.get(0).get(3).size());
    }

    @Test
    public void cancelStopsTheFieldCalculation() throws Exception {
        int[] done = new int[2];
        // a field of 100 m: its 201 x 201 cells take seconds
        measureUtils m = field(done, 100, 45.00, 45.02, 45.01, 45.015);
        m.calcFieldElv();
        // calcThread is private and read by reflection; once the dialog's cancel view is clicked,
        // the thread must already have ended.
        Thread worker = ReflectionHelpers.getField(m, "calcThread");
        Screens.dialog().findViewById(R.id.tv_download_cancel).performClick();
        assertFalse(worker.isAlive());

        // the next calculation, of a 20 m field, runs alone and is the only one reported
        m.collectList.replaceAll(p -> new vec3(p.easting / 5, p.northing / 5, p.heading));
        m.calcFieldElv();
        assertTrue(Devices.await(() -> done[0] == 1, 10000));
        assertEquals(41 * 41, m.getFieldElvList().size());
        // A condition that never holds makes this a plain 200 ms wait, giving any late report from
        // the cancelled run time to arrive before done[0] is checked.
        Devices.await(() -> false, 200);
        assertEquals(1, done[0]);
    }
}
