/*
 * Robolectric checks of the application core. Each test starts from TestServer.reset() and the
 * BaseApplication instance. A login reply must be stored both on the application and in shared
 * preferences, and must then authorise a user-info request. User fields set on the application
 * must read back through getCampus() and survive initUserInfo(). Letters are found only by their
 * owner, and relative time strings are checked for a month and a year back.
 */
package cn.com.ixvivo.campus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.db.entity.Letter;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.AccountAPI;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;
import cn.com.ixvivo.campus.util.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The core the screens stand on: the token, the one user state, the database and a request to the server. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest
{
	private BaseApplication app;

	@Before
	public void setUp() throws IOException
	{
		TestServer.reset();
		app = BaseApplication.getInstance();
	}

	@Test
	public void loginReplyIsKeptAsAValidTokenThatTheServerKnows() throws Exception
	{
		// Rebuilding a token from the preference string checks that what was persisted matches the
		// token the application holds.
		app.setAccessTokenFromJson(AccountAPI.validateAccount("teacher1", "teacher123"));
		AccessToken kept = new AccessToken(SharedPreferencesUtil.getAccessToken());
		assertTrue(kept.isSessionValidate());
		assertEquals(app.getmAccessToken().getAccess_token(), kept.getAccess_token());

		// The one-element array carries the reply out of the listener. It is read right after
		// getUserInfo returns, so a listener that has not run leaves null and the test fails.
		final String[] reply = new String[1];
		AccountAPI.getUserInfo(new Listener()
		{
			@Override
			public void onComplete(String response)
			{
				reply[0] = response;
			}
		});
		JSONObject me = new JSONObject(reply[0]);
		// Id 1 and the name of the logged-in account show that the request went out under
		// teacher1's token.
		assertEquals(1, me.getInt("id"));
		assertEquals("teacher1", me.getString("username"));
	}

	@Test
	public void emptyOrExpiredTokenIsNotValid()
	{
		assertFalse(new AccessToken("").isSessionValidate());
		assertFalse(new AccessToken("{}").isSessionValidate());
		// created_at 1000 plus expires_in 7200 gives 8200, long past whether it is read as seconds
		// or milliseconds.
		assertFalse(new AccessToken("{\"access_token\":\"t\",\"expires_in\":7200,\"created_at\":1000}").isSessionValidate());
	}

	@Test
	public void wrongPasswordIsRefusedWith401() throws IOException
	{
		try
		{
			// fail() inside the try ends the test if login succeeds. Its AssertionError is not a
			// CampusException, so the catch does not swallow it.
			AccountAPI.validateAccount("teacher1", "wrong");
			fail();
		}
		catch (CampusException e)
		{
			assertEquals(401, e.getStatusCode());
		}
	}

	@Test
	public void userInfoIsOneStateForTheApplicationThePrefsAndCampus()
	{
		app.setUserInfo("2", "parent1", "李家长", "p@x", "g2", "http://a/2.png", false, "{\"id\":1,\"name\":\"实验小学\"}", false);
		app.setRole("family");
		app.setClasszones("[{\"classzone\":{\"id\":101,\"slug\":\"c101\",\"name\":\"一年级1班\"}}]");
		assertEquals("2", BaseApplication.getCampus().getUserId());
		assertEquals("parent1", BaseApplication.getCampus().getUserName());
		assertEquals("family", BaseApplication.getCampus().getRole());
		assertEquals("一年级1班", BaseApplication.getCampus().getClasszones().get(0).name);

		// With userid cleared, initUserInfo must restore 2 and also yield the school id 1 parsed
		// from the JSON given to setUserInfo.
		app.userid = "";
		app.initUserInfo();
		assertEquals("2", app.userid);
		assertEquals("parent1", SharedPreferencesUtil.getUsername());
		assertEquals(1, BaseApplication.getCampus().getSchool().schId);
	}

	@Test
	public void databaseKeepsARowForItsOwner()
	{
		Letter letter = new Letter();
		letter.setId(7);
		letter.setMessage("你好");
		letter.setBelong(2);
		BaseApplication.getDbManager().saveLetter(letter);
		List<Letter> mine = BaseApplication.getDbManager().getLetterFromDB(2);
		assertEquals(1, mine.size());
		assertEquals("你好", mine.get(0).getMessage());
		// Owner 3 gets no rows, so the query filters by belong and does not return every stored
		// letter.
		assertTrue(BaseApplication.getDbManager().getLetterFromDB(3).isEmpty());
	}

	/** Times shown on posts and letters: a month or a year back counts in days, a year back shows its year. */
	@Test
	public void earlierMonthsAndYearsAreNotToday()
	{
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MONTH, -1);
		assertTrue(Tools.notDateTime(time.getTimeInMillis()).endsWith("天前"));
		// Eleven more months make twelve in all, and the result is still counted in days.
		time.add(Calendar.MONTH, -11);
		assertTrue(Tools.notDateTime(time.getTimeInMillis()).endsWith("天前"));
		assertTrue(Tools.weixinStyleTime(time.getTimeInMillis()).startsWith(time.get(Calendar.YEAR) + "年"));
	}

	private abstract static class Listener implements RequestListener
	{
		/**
		 * Any I/O or server error fails the test, so subclasses only supply onComplete.
		 */
		@Override
		public void onIOException(IOException e)
		{
			fail(e.toString());
		}

		@Override
		public void onError(CampusException e)
		{
			fail(e.toString());
		}
	}
}
