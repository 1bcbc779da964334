/*
 * Runs each settings screen through its buttons, keypads, spinners and dialogs and checks where
 * the result lands: the SysPara, GnssLevelPara and WorkActivity globals, the shared preferences
 * read through Screens.prefs, the next activity started, or whether the screen finishes. Because
 * those globals are static and shared by all screens, reset puts back known defaults before every
 * test, and several refusal checks rely on those defaults staying put. Screens that need the
 * controller or a position use the Screens and Devices helpers, and the field tests seed the work
 * database directly before opening the screen.
 */
package com.example.gnsslevel;

import static com.example.gnsslevel.Screens.at;
import static com.example.gnsslevel.Screens.click;
import static com.example.gnsslevel.Screens.dialog;
import static com.example.gnsslevel.Screens.idle;
import static com.example.gnsslevel.Screens.open;
import static com.example.gnsslevel.Screens.password;
import static com.example.gnsslevel.Screens.prefs;
import static com.example.gnsslevel.Screens.press;
import static com.example.gnsslevel.Screens.run;
import static com.example.gnsslevel.Screens.select;
import static com.example.gnsslevel.Screens.started;
import static com.example.gnsslevel.Screens.str;
import static com.example.gnsslevel.Screens.text;
import static com.example.gnsslevel.Screens.tip;
import static com.example.gnsslevel.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.gnsslevel.Activity.AboutActivity;
import com.example.gnsslevel.Activity.AdvanceLevelSettingActivity;
import com.example.gnsslevel.Activity.AreaActivity;
import com.example.gnsslevel.Activity.BuyGoodsActivity;
import com.example.gnsslevel.Activity.FieldActivity;
import com.example.gnsslevel.Activity.HandleSet;
import com.example.gnsslevel.Activity.ImplementActivity;
import com.example.gnsslevel.Activity.KeyboardActivity;
import com.example.gnsslevel.Activity.LevelSettingActivity;
import com.example.gnsslevel.Activity.SettingItemActivity;
import com.example.gnsslevel.Activity.SystemSettingActivity;
import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.Database.ABLineWork;
import com.example.gnsslevel.Database.DBManager;
import com.example.gnsslevel.RestartAPP.killSelfService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The settings menu and the screens behind it: each job through the screen, checked where its result goes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Every global a test asserts on is reset here, because a value left by an earlier test could
     * make a check pass without the screen writing it; the valve fields start at 10, 50 and 100 so
     * a refused entry can be seen to leave 10 in gDeadBand.
     */
    @Before
    public void reset() {
        Screens.realSpinners(true);
        SysPara.gToolWidth = 0;
        SysPara.gToolOff = 0;
        SysPara.gToolOffIsLeft = 0;
        SysPara.gAreaMeathed = 0;
        SysPara.gAreaUnit = 0;
        SysPara.gPrice = 0;
        SysPara.gSysStructure = 0;
        SysPara.gLeftRightHeightOffset = 0;
        SysPara.gHasTitle = false;
        SysPara.gSysLanguage = 0;
        SysPara.gHasCamera = false;
        SysPara.gIsAudio = false;
        SysPara.gHasInnaRadio = false;
        GnssLevelPara.gShiftStep = GnssLevelPara.gDeadBand = 10;
        GnssLevelPara.gUpStrength = GnssLevelPara.gDownStrength = GnssLevelPara.gRightUpStrength = GnssLevelPara.gRightDownStrength = 50;
        GnssLevelPara.gUpTime = GnssLevelPara.gDownTime = GnssLevelPara.gRightUpTime = GnssLevelPara.gRightDownTime = 100;
        GnssLevelPara.gValvOrientionIsForward = true;
        GnssLevelPara.gRightValvOrientionIsForward = true;
        WorkActivity.gArea = 0;
        WorkActivity.gIsSpring = false;
        WorkActivity.gShouldRestartApp = false;
        WorkActivity.gIsSystemValid = false;
        WorkActivity.gShouldStartNewWork = false;
        WorkActivity.gContinueOldWork = false;
        WorkActivity.gOldWorkIndex = -1;
        WorkActivity.gControllerSupportDefineHandleFunc = 0;
        WorkActivity.gHasSelectedOnlieWork = false;
        WorkActivity.gSerialNumber = "0000000000";
        WorkActivity.gControllerVersion = null;
        WorkActivity.gPower = 0;
        Arrays.fill(WorkActivity.gKeyFuncIndex, 0);
    }

    @After
    public void silence() throws Exception {
        Screens.realSpinners(false);
        Devices.silence();
    }

    /**
     * The first five entries open their screen and keep the menu open; the work entry opens
     * FieldActivity and finishes the menu. Screens whose classes are not imported are compared by
     * full class name.
     */
    @Test
    public void settingsMenuOpensEachSettingsScreen() throws Exception {
        String[][] entries = {{"onImplementSettingClicked", ImplementActivity.class.getName()},
                {"onbtPioltSetClicked", "com.example.gnsslevel.Activity.PioltParaActivity"},
                {"onbtSysSetClicked", SystemSettingActivity.class.getName()},
                {"onbtLevelSetClicked", LevelSettingActivity.class.getName()},
                {"onbtAreaSetClicked", AreaActivity.class.getName()}};
        SettingItemActivity menu = open(SettingItemActivity.class);
        for (String[] entry : entries) {
            click(menu, entry[0]);
            assertEquals(entry[1], started(menu));
            assertFalse(menu.isFinishing());
        }
        click(menu, "onbtWorkSetClicked");
        assertEquals(FieldActivity.class.getName(), started(menu));
        assertTrue(menu.isFinishing());
    }

    /**
     * The field is cleared with four deletes, then 2, dot and 5 make 2.5, which Next stores as the
     * width before moving to the offset. An offset of 1 switched to the left side is saved as -1
     * with toolOffIsLeft 1, and save writes all three preferences and closes the screen.
     */
    @Test
    public void implementWidthAndOffsetAreTypedOnTheKeypadAndSaved() throws Exception {
        ImplementActivity a = open(ImplementActivity.class);
        for (int i = 0; i < 4; i++) {
            click(a, "btHeaderDelClick");
        }
        press(a, R.id.bt_2);
        click(a, "btHeaderDotClick");
        press(a, R.id.bt_5);
        click(a, "btHeaderNextClick");
        assertEquals(2.5f, SysPara.gToolWidth, 1e-6);
        type(a, R.id.et_headerItemValue, "");
        press(a, R.id.bt_1);
        click(a, "btSwitchLeftRightClicked");
        click(a, "btHeaderParaSaveAndBackClick");
        assertEquals(-1f, SysPara.gToolOff, 1e-6);
        assertEquals(2.5f, prefs().getFloat("toolWidth", 0), 1e-6);
        assertEquals(-1f, prefs().getFloat("toolOff", 0), 1e-6);
        assertEquals(1, prefs().getInt("toolOffIsLeft", 0));
        assertTrue(a.isFinishing());
    }

    /**
     * 60 is refused with a tip starting with the tool width label; the width stays 0 and the
     * left/right button stays hidden, which shows the screen did not move on to the offset step.
     */
    @Test
    public void implementWidthOutOfRangeIsRefused() throws Exception {
        ImplementActivity a = open(ImplementActivity.class);
        type(a, R.id.et_headerItemValue, "60");
        click(a, "btHeaderNextClick");
        assertTrue(tip().startsWith(str(R.string.tool_width)));
        assertEquals(0f, SysPara.gToolWidth, 0);
        assertEquals(View.GONE, a.findViewById(R.id.bt_leftOrRight).getVisibility());
    }

    /**
     * The auto radio button sets method 2 at once; the preference is written only on back.
     */
    @Test
    public void areaMethodIsSetAndSaved() throws Exception {
        AreaActivity a = open(AreaActivity.class);
        press(a, R.id.rb_auto);
        assertEquals(2, SysPara.gAreaMeathed);
        click(a, "btAreaPageBackClick");
        assertEquals(2, prefs().getInt("areaMeathed", 0));
    }

    /**
     * Hectares are unit 1, and the current-unit label switches to the hectare string.
     */
    @Test
    public void areaUnitIsSetAndSaved() throws Exception {
        AreaActivity a = open(AreaActivity.class);
        press(a, R.id.rb_ha);
        assertEquals(1, SysPara.gAreaUnit);
        assertEquals(str(R.string.ha), text(a, R.id.tv_curareaunit));
        click(a, "btAreaPageBackClick");
        assertEquals(1, prefs().getInt("areaUnit", 0));
    }

    /**
     * The opening total shows 6666.7 as 10 of the default unit at price 50, giving 500.0; a price
     * of 20 gives 10 × 20 = 200.00 with the currency string, and back saves 20 so a reopened
     * screen shows 20.0.
     */
    @Test
    public void areaCostIsShownAndCalculated() throws Exception {
        WorkActivity.gArea = 6666.7f;
        SysPara.gPrice = 50;
        AreaActivity a = open(AreaActivity.class);
        assertEquals("500.0", text(a, R.id.tv_totalMoney));
        type(a, R.id.et_curPrice, "20");
        click(a, "btCalcMoneyClicked");
        assertEquals("200.00" + str(R.string.yuan), text(a, R.id.tv_totalMoney));
        click(a, "btAreaPageBackClick");
        assertEquals(20f, prefs().getFloat("price", 0), 0);
        assertEquals("20.0", text(open(AreaActivity.class), R.id.et_curPrice));
    }

    /**
     * 10000 in the default store shows as 1.0 once hectares are chosen.
     */
    @Test
    public void areaIsShownInTheChosenUnit() throws Exception {
        WorkActivity.gArea = 10000;
        AreaActivity a = open(AreaActivity.class);
        press(a, R.id.rb_ha);
        assertEquals("1.0", text(a, R.id.et_curArea));
    }

    /**
     * A lone dot as area and an empty price are both refused with the incorrect-number tip; back
     * then neither changes the price from 50 nor closes the screen.
     */
    @Test
    public void areaEmptyFieldIsRefusedOnCalculateAndBack() throws Exception {
        SysPara.gPrice = 50;
        AreaActivity a = open(AreaActivity.class);
        type(a, R.id.et_curArea, ".");
        click(a, "btCalcMoneyClicked");
        assertEquals(str(R.string.incorrect_num), tip());
        type(a, R.id.et_curPrice, "");
        click(a, "btAreaPageBackClick");
        assertEquals(str(R.string.incorrect_num), tip());
        assertEquals(50f, SysPara.gPrice, 0);
        assertFalse(a.isFinishing());
    }

    /**
     * Spinner position 2 is saved as structure 2 when the screen saves and closes.
     */
    @Test
    public void graderStructureIsChosenAndSaved() throws Exception {
        AdvanceLevelSettingActivity a = open(AdvanceLevelSettingActivity.class);
        select(a, R.id.sp_graderConfig, 2);
        click(a, "btAdvanceSetSaveAndBackClick");
        assertEquals(2, SysPara.gSysStructure);
        assertEquals(2, prefs().getInt("sysStructure", 0));
    }

    /**
     * Structure 1 shows the left/right height row; -12 typed in centimetres is saved as -0.12
     * metres in both the global and the preference.
     */
    @Test
    public void dualReceiverHeightOffsetIsTypedInCentimetresAndSavedInMetres() throws Exception {
        AdvanceLevelSettingActivity a = open(AdvanceLevelSettingActivity.class);
        select(a, R.id.sp_graderConfig, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_leftRightHeightOff).getVisibility());
        type(a, R.id.et_leftRightHeightOff, "-12");
        click(a, "btAdvanceSetSaveAndBackClick");
        assertEquals(-0.12f, SysPara.gLeftRightHeightOffset, 1e-6);
        assertEquals(-0.12f, prefs().getFloat("leftRightHeightOff", 0), 1e-6);
    }

    /**
     * The tilt-sensor radio sets gHasTitle at once, the calibration button starts
     * TitleCaliActivity, and save writes hasTitle.
     */
    @Test
    public void tiltSensorChoiceOpensCalibrationAndIsSaved() throws Exception {
        AdvanceLevelSettingActivity a = open(AdvanceLevelSettingActivity.class);
        press(a, R.id.rb_hasTitle);
        assertTrue(SysPara.gHasTitle);
        click(a, "btTitleCaliClicked");
        assertEquals("com.example.gnsslevel.Activity.TitleCaliActivity", started(a));
        click(a, "btAdvanceSetSaveAndBackClick");
        assertTrue(prefs().getBoolean("hasTitle", false));
    }

    @Test
    public void valveTestOpensFromAdvancedSettings() throws Exception {
        AdvanceLevelSettingActivity a = open(AdvanceLevelSettingActivity.class);
        click(a, "btValvTestClicked");
        assertEquals("com.example.gnsslevel.Activity.ValvTestActivity", started(a));
    }

    /**
     * Structure 1 shows the right valve row, so all ten fields are typed; each gets a different
     * value so a field written under the wrong key fails. The preference keys differ from the
     * field ids for the right valve, for example upRightStrength for et_rightUpstrength.
     */
    @Test
    public void valveParametersAreCheckedAndSaved() throws Exception {
        SysPara.gSysStructure = 1;
        LevelSettingActivity a = open(LevelSettingActivity.class);
        int[] ids = {R.id.et_shiftStep, R.id.et_deadband, R.id.et_upstrength, R.id.et_uptime, R.id.et_downstrength,
                R.id.et_downtime, R.id.et_rightUpstrength, R.id.et_rightUptime, R.id.et_rightDownstrength, R.id.et_rightDowntime};
        String[] keys = {"shiftStep", "deadBand", "upStrength", "upTime", "downStrength", "downTime",
                "upRightStrength", "upRightTime", "downRightStrength", "downRightTime"};
        int[] values = {5, 20, 30, 40, 50, 60, 70, 80, 90, 100};
        for (int i = 0; i < ids.length; i++) {
            type(a, ids[i], "" + values[i]);
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_rightValvSet).getVisibility());
        click(a, "btSaveAndBackClick");
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], prefs().getInt(keys[i], 0));
        }
        assertEquals(20, GnssLevelPara.gDeadBand);
        assertEquals(100, GnssLevelPara.gRightDownTime);
        assertTrue(a.isFinishing());
    }

    /**
     * A dead band of 5 is refused with a tip starting with the precision label before anything is
     * saved, leaving gDeadBand at 10 and no deadBand key; once it is 20, an empty rise time is
     * refused the same way and the screen stays open.
     */
    @Test
    public void valveParameterOutOfRangeIsRefused() throws Exception {
        LevelSettingActivity a = open(LevelSettingActivity.class);
        type(a, R.id.et_deadband, "5");
        click(a, "btSaveAndBackClick");
        assertTrue(tip().startsWith(str(R.string.level_precision)));
        assertEquals(10, GnssLevelPara.gDeadBand);
        assertFalse(prefs().contains("deadBand"));
        assertFalse(a.isFinishing());
        type(a, R.id.et_deadband, "20");
        type(a, R.id.et_uptime, "");
        click(a, "btSaveAndBackClick");
        assertTrue(tip().startsWith(str(R.string.rising_time)));
        assertFalse(prefs().contains("upTime"));
        assertFalse(a.isFinishing());
    }

    /**
     * Each button flips its valve to negative at once, and save stores both as false.
     */
    @Test
    public void valveOrientationsToggleAndAreSaved() throws Exception {
        LevelSettingActivity a = open(LevelSettingActivity.class);
        click(a, "btValvOrientionClicked");
        click(a, "btRightValvOrientionClicked");
        assertFalse(GnssLevelPara.gValvOrientionIsForward);
        assertFalse(GnssLevelPara.gRightValvOrientionIsForward);
        assertEquals(str(R.string.valv_negative), text(a, R.id.bt_valvOriention));
        click(a, "btSaveAndBackClick");
        assertFalse(prefs().getBoolean("valvOriention", true));
        assertFalse(prefs().getBoolean("rightValvOriention", true));
    }

    /**
     * With the controller reporting support (flag 1), a wrong password starts nothing and the
     * right one opens HandleSet; the advanced button needs no password.
     */
    @Test
    public void handleKeysOpenOnlyWithThePasswordAndAdvancedSettingsOpen() throws Exception {
        WorkActivity.gControllerSupportDefineHandleFunc = 1;
        LevelSettingActivity a = open(LevelSettingActivity.class);
        click(a, "btHandleSetClicked");
        password("1234");
        assertNull(started(a));
        click(a, "btHandleSetClicked");
        password("shtb2021");
        assertEquals(HandleSet.class.getName(), started(a));
        click(a, "btAdvanceSetClicked");
        assertEquals(AdvanceLevelSettingActivity.class.getName(), started(a));
    }

    /**
     * Each key's function index takes one hex digit of the saved long: with key 7 already 3,
     * choosing 1 and 2 for the first two keys gives 0x12000003, so key 0 is the top digit and key
     * 7 the lowest. The second spinner's choice is also copied to gKeyFuncIndex[1].
     */
    @Test
    public void handleKeyFunctionsAreChosenAndPackedFourBitsAKey() throws Exception {
        WorkActivity.gKeyFuncIndex[7] = 3;
        HandleSet a = open(HandleSet.class);
        select(a, R.id.sp_func_1, 1);
        select(a, R.id.sp_func_2, 2);
        click(a, "btHandleSetPageSaveAndBackClick");
        assertEquals(0x12000003L, prefs().getLong("padelFunc", 0));
        assertEquals(2, WorkActivity.gKeyFuncIndex[1]);
    }

    /**
     * Spinner position 1 is saved as language 1 and sets gShouldRestartApp, because the language
     * only takes effect after a restart.
     */
    @Test
    public void languageChangeIsSavedAndAsksForRestart() throws Exception {
        SystemSettingActivity a = open(SystemSettingActivity.class);
        select(a, R.id.sp_sysLanguage, 1);
        click(a, "btSysSetSaveAndBackClick");
        assertEquals(1, prefs().getInt("sysLanguage", 0));
        assertEquals(1, SysPara.gSysLanguage);
        assertTrue(WorkActivity.gShouldRestartApp);
    }

    /**
     * The main screen, on resuming with the restart flag, kills the process and starts
     * killSelfService; running that service and idling the looper 2 s makes it launch
     * WorkActivity. Calling onCreate again stands for the new process, after which the main and
     * settings screens show English text.
     */
    @Test
    public void englishChosenShowsEnglishTextsAfterTheAppRestarts() throws Exception {
        ActivityController<WorkActivity> main = Robolectric.buildActivity(WorkActivity.class).setup();
        SystemSettingActivity a = open(SystemSettingActivity.class);
        select(a, R.id.sp_sysLanguage, 1);
        click(a, "btSysSetSaveAndBackClick");
        main.pause().resume();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShtbApplication app = (ShtbApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildService(killSelfService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), launch.getComponent().getClassName());
        app.onCreate(); // the new process: ShtbApplication sets the saved language
        assertEquals("Menu", text(Robolectric.buildActivity(WorkActivity.class, launch).setup().get(), R.id.bt_workMenu));
        ArrayList<View> found = new ArrayList<>();
        open(SettingItemActivity.class).getWindow().getDecorView().findViewsWithText(found, "System settings", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must carry the English text, so the menu is checked to show the
        // translated label rather than mixing languages.
        assertEquals(1, found.size());
    }

    /**
     * The camera toggle changes gHasCamera only on save, which also asks for a restart.
     */
    @Test
    public void cameraChangeIsSavedAndAsksForRestart() throws Exception {
        SystemSettingActivity a = open(SystemSettingActivity.class);
        click(a, "btChangeCamera");
        assertFalse(SysPara.gHasCamera);
        click(a, "btSysSetSaveAndBackClick");
        assertTrue(prefs().getBoolean("hasCamera", false));
        assertTrue(SysPara.gHasCamera);
        assertTrue(WorkActivity.gShouldRestartApp);
    }

    /**
     * Audio changes the global at once and, unlike camera or language, does not set the restart
     * flag.
     */
    @Test
    public void audioTogglesAtOnceAndIsSavedWithoutRestart() throws Exception {
        SystemSettingActivity a = open(SystemSettingActivity.class);
        click(a, "btChangeAudio");
        assertTrue(SysPara.gIsAudio);
        click(a, "btSysSetSaveAndBackClick");
        assertTrue(prefs().getBoolean("isAudio", false));
        assertFalse(WorkActivity.gShouldRestartApp);
    }

    /**
     * The inner radio button is hidden unless gIsSpring is set; enabling it is saved and needs a
     * restart.
     */
    @Test
    public void innerRadioIsOfferedOnSpringAndSavedWithRestart() throws Exception {
        assertEquals(View.GONE, open(SystemSettingActivity.class).findViewById(R.id.bt_innaRadio).getVisibility());
        WorkActivity.gIsSpring = true;
        SystemSettingActivity a = open(SystemSettingActivity.class);
        click(a, "btEnableInnaRadio");
        click(a, "btSysSetSaveAndBackClick");
        assertTrue(prefs().getBoolean("innaRadio", false));
        assertTrue(SysPara.gHasInnaRadio);
        assertTrue(WorkActivity.gShouldRestartApp);
    }

    /**
     * Exiting from system settings also finishes the settings menu opened before it.
     */
    @Test
    public void exitFinishesEveryScreen() throws Exception {
        Activity menu = open(SettingItemActivity.class);
        SystemSettingActivity a = open(SystemSettingActivity.class);
        click(a, "btExitProgramClick");
        assertTrue(a.isFinishing());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void systemSettingsOpenLicenceAboutAndServiceInfo() throws Exception {
        SystemSettingActivity a = open(SystemSettingActivity.class);
        click(a, "btAuthClick");
        assertEquals(KeyboardActivity.class.getName(), started(a));
        click(a, "btAboutClick");
        assertEquals(AboutActivity.class.getName(), started(a));
        click(a, "btGetSystemInformationClick");
        assertEquals("com.example.gnsslevel.Activity.SystemInformationActivity", started(a));
    }

    /**
     * After A, 7 and Z, one delete leaves A7; that code is refused with the invalid-code tip, the
     * licence stays off and no authDate is saved.
     */
    @Test
    public void licenceCodeThatDoesNotDecodeIsRefused() throws Exception {
        run();
        KeyboardActivity a = open(KeyboardActivity.class);
        // Gives the keypad screen a position, so the check of the code is what refuses it.
        at(0, 0, 10, 4);
        press(a, R.id.bt_keyboard_A);
        press(a, R.id.bt_keyboard_7);
        press(a, R.id.bt_keyboard_Z);
        click(a, "btDelClick");
        assertEquals("A7", text(a, R.id.tv_authCode));
        click(a, "btAuthClick");
        assertEquals(str(R.string.invalid_auth_code), tip());
        assertFalse(WorkActivity.gIsSystemValid);
        assertFalse(prefs().contains("authDate"));
    }

    /**
     * 17:00 UTC on 05-03-24 comes out as 2024-03-06, so the parser moves the time past midnight
     * and the rolled day must still be two digits.
     */
    @Test
    public void gnssDateRolledOverToTheNextDayKeepsTwoDigitsForTheLicenceCheck() {
        LocationInfo loc = new GNSSUtil(new LocationInfo()).parseGPRMC("$GPRMC,170000.00,A,3112.0,N,12130.0,E,0.0,0.0,050324,,,A*00");
        assertEquals("2024-03-06", loc.getUtcTime().substring(0, 10));
    }

    /**
     * run feeds controller data; the wait ends only once both the version and the power have been
     * received, before About reads them.
     */
    @Test
    public void aboutShowsTheControllerValues() throws Exception {
        run();
        assertTrue(Devices.await(() -> WorkActivity.gControllerVersion != null && WorkActivity.gPower > 0, 5000));
        AboutActivity a = open(AboutActivity.class);
        assertEquals(str(R.string.controller_version) + "v3.1", text(a, R.id.tv_controllerVersion));
        assertTrue(text(a, R.id.tv_power).endsWith("12.6V"));
        assertTrue(text(a, R.id.tv_temp).endsWith("35.0℃"));
    }

    /**
     * The SIM button sets goods type 2 and the RTK button type 1; help passes the current position
     * to OnlineServerActivity as floats, here 116.4 for longitude.
     */
    @Test
    public void aboutOpensTheBuyPagesAndTheHelpQrWithThePosition() throws Exception {
        run();
        AboutActivity a = open(AboutActivity.class);
        click(a, "btBuySimClicked");
        assertEquals(BuyGoodsActivity.class.getName(), started(a));
        assertEquals(2, BuyGoodsActivity.gGoodsType);
        click(a, "btBuyRtkClicked");
        assertEquals(BuyGoodsActivity.class.getName(), started(a));
        assertEquals(1, BuyGoodsActivity.gGoodsType);
        LocationInfo here = at(0, 0, 10, 4);
        click(a, "btHelpClick");
        assertEquals(OnlineServerActivity.class.getName(), started(a));
        assertEquals((float) here.getLon(), OnlineServerActivity.gLon, 0);
        assertEquals((float) here.getLat(), OnlineServerActivity.gLat, 0);
        assertEquals(116.4f, OnlineServerActivity.gLon, 1e-4);
    }

    /**
     * The QR bitmap is decoded with ZXing; its JSON holds the serial and the position as longitude
     * then latitude with five decimals.
     */
    @Test
    public void onlineServerQrHoldsTheEquipmentJson() throws Exception {
        WorkActivity.gSerialNumber = "GL00012345";
        OnlineServerActivity.gLon = 121.5f;
        OnlineServerActivity.gLat = 31.25f;
        OnlineServerActivity a = open(OnlineServerActivity.class);
        Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.im_equpInfo)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("{\"equpid\":\"GL00012345\",\"system\":\"pingdi\",\"coordinate\":[121.50000,31.25000]}", text);
    }

    /**
     * The database is closed before the screen opens so the screen reads both works from storage.
     */
    private static FieldActivity fieldWithTwoWorks() {
        ABLineWork w1 = new ABLineWork("u1", "w1", 10, 0, 0, 10, 0, "2024-03-05 08:00:00");
        ABLineWork w2 = new ABLineWork("u2", "w2", 11, 0, 0, 11, 0, "2024-03-06 09:00:00");
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.add(Arrays.asList(w1, w2));
        db.closeDB();
        return open(FieldActivity.class);
    }

    /**
     * Idles the main looper after the click so work the screen posted has run before the test
     * checks.
     */
    private static void pick(FieldActivity a, int row) {
        ListView list = a.findViewById(R.id.lv_history);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /**
     * Row 1 is w2, shown as name, space, start time and then the two dashes.
     */
    @Test
    public void fieldListsTheSavedWorksWithTheirStartTime() {
        ListView list = fieldWithTwoWorks().findViewById(R.id.lv_history);
        assertEquals(2, list.getAdapter().getCount());
        String row = ((TextView) list.getAdapter().getView(1, null, list)).getText().toString();
        assertTrue(row, row.startsWith("w2 2024-03-06 09:00:00--"));
    }

    @Test
    public void fieldNewWorkIsFlaggedForTheMainScreen() throws Exception {
        FieldActivity a = fieldWithTwoWorks();
        click(a, "btNewClick");
        assertTrue(WorkActivity.gShouldStartNewWork);
        assertTrue(a.isFinishing());
    }

    /**
     * Picking row 0 and deleting removes u1 from the database and from the list, leaving only u2.
     */
    @Test
    public void fieldDeletesTheSelectedWork() throws Exception {
        FieldActivity a = fieldWithTwoWorks();
        pick(a, 0);
        click(a, "btDeleteClick");
        DBManager db = new DBManager(a);
        assertEquals(1, db.query().size());
        assertEquals("u2", db.query().get(0).uid);
        db.closeDB();
        assertEquals(1, ((ListView) a.findViewById(R.id.lv_history)).getAdapter().getCount());
    }

    /**
     * Apply with nothing picked is refused with the no-item tip; after picking row 1 it stores
     * index 1 for the main screen and closes.
     */
    @Test
    public void fieldContinuesTheSelectedWork() throws Exception {
        FieldActivity a = fieldWithTwoWorks();
        click(a, "btApplyClick");
        assertEquals(str(R.string.no_any_item), tip());
        assertFalse(WorkActivity.gContinueOldWork);
        pick(a, 1);
        click(a, "btApplyClick");
        assertEquals(1, WorkActivity.gOldWorkIndex);
        assertTrue(WorkActivity.gContinueOldWork);
        assertTrue(a.isFinishing());
    }

    /**
     * Without the licence the online-work button shows the expired tip instead of the code-entry
     * dialog, so no password field exists.
     */
    @Test
    public void fieldOnlineWorkIsRefusedWithoutLicence() throws Exception {
        FieldActivity a = fieldWithTwoWorks();
        click(a, "btOnlineWorkClick");
        assertEquals(str(R.string.auth_expire), tip());
        assertNull(dialog().findViewById(R.id.et_password));
        assertFalse(WorkActivity.gHasSelectedOnlieWork);
    }
}
