// Stand-in for the vendor's home-automation cloud server: LoginServlet (sign-in and password reminder).
package cloud;

import static cloud.CloudServer.json;

import cloud.CloudServer.Account;
import cloud.CloudServer.Call;

final class LoginServlet {
	static void install(CloudServer server) {
		server.servlet("LoginServlet", false)
				.action("login", LoginServlet::login)
				.action("getpassword", LoginServlet::getpassword);
	}

	// action=login&email=&key=&apptype=&appversion=
	static Object login(Call call) {
		Account account = call.server.account(call.param("email"));
		if (account == null)
			return json("result", "fail", "reason", "No this email");
		if (!account.password().equals(call.param("key")))
			return json("result", "fail", "reason", "wrong password");
		if (call.intParam("appversion", Integer.MAX_VALUE) < call.server.minAppVersion())
			return json("result", "fail", "reason", "outdatedversion");
		call.startSession(account);
		return json("result", "success", "unitid", CloudServer.UNIT_ID, "floor", CloudServer.FLOOR,
				"userid", account.userId(), "groupid", CloudServer.GROUP_ID, "towerid", CloudServer.TOWER_ID,
				"unituniqueid", CloudServer.UNIT_UNIQUE_ID, "firmwareid", call.server.firmwareId);
	}

	// action=getpassword&email=: the password is mailed to a known account
	static Object getpassword(Call call) {
		if (call.server.account(call.param("email")) == null)
			return json("result", "fail", "reason", "No this email");
		return json("result", "success");
	}
}
