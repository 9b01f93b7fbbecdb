package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.ui.activities.LocateTabActivity;
import com.talrovan.ilo001.ui.activities.LoginActivity;
import com.talrovan.ilo001.ui.activities.MainTabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginAndSessionTest extends AppTestSupport {

	@Test
	public void rightPasswordOpensTheTabsOnLocate() throws Exception {
		MainTabHostActivity host = logIn();
		assertTrue(Model.getInstance().getLogin().isLoggedIn());
		assertEquals("tabmap", host.getTabHost().getCurrentTabTag());
		assertEquals(LocateTabActivity.class.getName(), shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec())
				.getContentAsIntent().getComponent().getClassName());
		assertEquals(3, Model.getInstance().getLocators().getLocatorsById().size());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndResetsTheModel() throws Exception {
		LoginActivity login = typeLogin("demo", "nope");
		TextView error = login.findViewById(R.id.LoginScreen_Error_Label);
		waitFor(() -> error.getText().length() > 0);
		assertEquals("Error! No such user or wrong password", error.getText().toString());
		assertEquals(Color.RED, error.getCurrentTextColor());
		assertFalse(Model.getInstance().getLogin().isLoggedIn());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
