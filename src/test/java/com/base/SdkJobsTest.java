/*
 * Drives the SDK bridge in com.base through Base.callSdk, callSdk1 and onBackPressed against a
 * running Game, then checks what reached Lua and the SDK, read back from the log by Lua.calls()
 * and Lua.sdk(). Each test builds a new Game. The OutFace switches are static and would carry into
 * the next test, so resetSdk puts all three back after every test. The Lua events expected are: 1
 * init done, 0 init failed, 3 login, 2 login failed, 6 for login status 2, 4 unpaid and 5 paid.
 */
package com.base;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ay.mssg.test.wxapi.WXPayEntryActivity;
import com.peldetec.game.Game;
import com.peldetec.game.Lua;
import com.sdk.inst;

import fly.fish.aidl.OutFace;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
	/**
	 * Space-separated pay command. The expected SDK line shows how its words reach OutFace.pay:
	 * order9 as order id, then the URL, 6 as money, tom as name and 7 as server id; shop1 is not
	 * passed on.
	 */
	private static final String PAY = "pay http://pay.example/back 7 tom shop1 6 order9";
	private Game game;

	@Before
	public void startGame() {
		// setup() runs create, start and resume, so outInitLaunch and callBack have already
		// reached OutFace before any test calls Base.
		game = Robolectric.buildActivity(Game.class).setup().get();
	}

	@After
	public void resetSdk() {
		OutFace.initResult = "0";
		OutFace.paid = false;
		OutFace.exitBox = false;
	}

	@Test
	public void loginInitsFirstThenLogsInAtOnceAndClosesDialog() {
		// The first login must run init before logging in, and the second goes straight to login,
		// so three Lua calls are expected.
		Base.callSdk("login");
		Base.callSdk("login");
		List<String> lua = Lua.calls();
		assertEquals(3, lua.size());
		assertEquals("SDK_Event_handler 1|", lua.get(0));
		// Login carries two comma-separated tokens of letters, digits, _ and -, which the UUIDs
		// from OutFace.login satisfy.
		assertTrue(lua.get(1), lua.get(1).matches("SDK_Event_handler 3\\|[\\w-]+,[\\w-]+"));
		assertTrue(lua.get(2).startsWith("SDK_Event_handler 3|"));
		// init is logged once in all, so the second login must not run it again.
		assertEquals(1, Lua.sdk().stream().filter(line -> line.startsWith("init ")).count());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logoutAndFailedLoginReachLua() throws Exception {
		// Takes the callback object held by Base's SDK instance, so login answers can be fed in
		// directly without going through OutFace.
		OutFace.FlyFishSDK answers = ((inst) Base._sdkInstance).callback;
		// Status 2 is expected to become event 6, and status 1 event 2, in that order.
		answers.loginback("s", "u", "2", "");
		answers.loginback("s", "u", "1", "");
		assertEquals(asList("SDK_Event_handler 6|", "SDK_Event_handler 2|"), Lua.calls());
	}

	@Test
	public void failedInitSendsInitErrorAndClosesDialog() {
		// Any init answer other than 0 counts as failure, and login must then stop at event 0.
		OutFace.initResult = "1";
		Base.callSdk("login");
		assertEquals(asList("SDK_Event_handler 0|"), Lua.calls());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void payAfterInitAnswersUnpaidOrPaid() {
		Base.callSdk("login");
		Base.callSdk(PAY);
		OutFace.paid = true;
		Base.callSdk(PAY);
		// Calls 0 and 1 are init and login, so the two pay answers are calls 2 and 3: 4 while paid
		// is false, then 5.
		assertEquals(asList("SDK_Event_handler 4|", "SDK_Event_handler 5|"), Lua.calls().subList(2, 4));
		assertTrue(Lua.sdk().contains("pay order9 http://pay.example/back 6 tom 7"));
	}

	@Test
	public void payBeforeInitOnlyStartsInit() {
		// Before init, pay only starts init (event 1) and never reaches OutFace.pay.
		Base.callSdk(PAY);
		assertTrue(Lua.sdk().contains("init YOUR_CP_ID YOUR_GAME_ID qmmj"));
		assertFalse(Lua.sdk().stream().anyMatch(line -> line.startsWith("pay ")));
		assertEquals("SDK_Event_handler 1|", Lua.calls().get(0));
	}

	@Test
	public void reportHandsJsonAfterFirstSemicolonToSdk() {
		// Only the first semicolon splits, so the one inside the JSON value stays.
		Base.callSdk1("report;{\"role\":\"a;b\"}");
		assertTrue(Lua.sdk().contains("outInGame {\"role\":\"a;b\"}"));
	}

	@Test
	public void backPressGoesToSdkOnlyWithExitBox() {
		// With no exit box reported by outInitLaunch, Base does not take the press and the game
		// stays open.
		assertFalse(Base.onBackPressed());
		assertFalse(game.isFinishing());
		// exitBox is read only when outInitLaunch runs, so a new Game has to be built after
		// setting it.
		OutFace.exitBox = true;
		Game withBox = Robolectric.buildActivity(Game.class).setup().get();
		assertTrue(Base.onBackPressed());
		assertTrue(withBox.isFinishing());
	}

	@Test
	public void paymentEntryHandsResultToSdkAndCloses() {
		// errCode 0 goes into the entry's intent. The entry must close and Lua must get unpaid
		// event 4, because OutFace.paid is false.
		Intent result = new Intent().putExtra("errCode", 0);
		Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, result).create().get();
		assertTrue(entry.isFinishing());
		assertEquals(asList("SDK_Event_handler 4|"), Lua.calls());
	}
}
