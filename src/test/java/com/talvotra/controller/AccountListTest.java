/*
 * Drives the account list screen in Robolectric against the test base's cloud server. It covers
 * adding an account, editing one, signing in from a row and deleting one, and checks each by the
 * login page it starts and that page's action extra. Accounts are put straight into AccountDB with
 * the server's address and sign-in details, so signing in works.
 */
package com.talvotra.controller;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.talvotra.unit.Account;
import com.talvotra.unit.AccountDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cloud.CloudServer;

public class AccountListTest extends CloudTestBase {

	private AccountInfo openList() {
		AccountInfo list = Robolectric.buildActivity(AccountInfo.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.account_listview);
		// A ListView only creates its row views during layout, so without this getChildAt(0) would
		// find no row.
		rows.measure(0, 0);
		rows.layout(0, 0, 800, 1200);
		return list;
	}

	private Account addAccount(String name) {
		Account account = new Account();
		account.setAccountIP(server.address());
		account.setAccountdisplayname(name);
		account.setAccountemail(CloudServer.EMAIL);
		account.setAccountkey(CloudServer.PASSWORD);
		AccountDB.getInstance(RuntimeEnvironment.getApplication()).insertAccount(account);
		return account;
	}

	/**
	 * Fails unless the next started page is the login page; callers then check its action extra.
	 */
	private static Intent startedPage() {
		Intent intent = nextStartedActivity();
		assertEquals(WelcomePageLogin.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void addOpensLoginPageInAddMode() {
		addAccount("Home");
		AccountInfo list = openList();
		list.findViewById(R.id.addAction).performClick();
		assertEquals("add", startedPage().getStringExtra("action"));
	}

	@Test
	public void editFillsLoginPageAndSigningInUpdatesThatRow() {
		Account account = addAccount("Home");
		AccountInfo list = openList();
		((ListView) list.findViewById(R.id.account_listview)).getChildAt(0).findViewById(R.id.editbtn).performClick();
		Intent edit = startedPage();
		// The edit action carries the account's id, so the login page knows which row to change.
		assertEquals("edit" + account.getAccountID(), edit.getStringExtra("action"));

		WelcomePageLogin page = Robolectric.buildActivity(WelcomePageLogin.class, edit).setup().get();
		EditText name = (EditText) page.findViewById(R.id.welcome_login_displayname_textfield);
		assertEquals("Home", name.getText().toString());
		assertEquals(CloudServer.EMAIL, ((EditText) page.findViewById(R.id.welcome_login_username_textfield)).getText().toString());
		name.setText("Flat 12");
		page.onLoginClick(null);
		// Reaching the main page marks the end of sign-in; only then is the renamed row checked,
		// and the count of one shows the row was updated rather than a second one added.
		waitFor("the main page", () -> nextStartedActivity() != null);
		assertEquals("Flat 12", AccountDB.getInstance().getAccountByID(account.getAccountID()).getAccountDisplayname());
		assertEquals(1, AccountDB.getInstance().getaccountlist().size());
	}

	@Test
	public void signInFromARowSignsInAtOnce() {
		addAccount("Home");
		AccountInfo list = openList();
		((ListView) list.findViewById(R.id.account_listview)).getChildAt(0).findViewById(R.id.accountbtn).performClick();
		Intent login = startedPage();
		assertEquals("login", login.getStringExtra("action"));

		// For the login action, setup alone signs in, with no click.
		Robolectric.buildActivity(WelcomePageLogin.class, login).setup();
		Intent[] main = new Intent[1];
		waitFor("the main page", () -> (main[0] = nextStartedActivity()) != null);
		assertEquals("com.talvotra.controller.action.MAIN_PAGE", main[0].getAction());
	}

	@Test
	public void deleteRemovesTheRowAndTheLastOneOpensLoginPage() {
		addAccount("Home");
		AccountInfo list = openList();
		((ListView) list.findViewById(R.id.account_listview)).getChildAt(0).findViewById(R.id.deletebtn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion is confirmed through the alert's positive button; with the only account
		// gone, the list sends the user to add one.
		waitFor("the row to go", () -> AccountDB.getInstance().getaccountlist().isEmpty());
		assertEquals("add", startedPage().getStringExtra("action"));
	}
}
