// Stand-in for the vendor's home-automation cloud server: CarrotUnitServlet (the home's database and menu).
package cloud;

import static cloud.CloudServer.json;

import cloud.CloudServer.Call;

import java.util.ArrayList;
import java.util.List;

final class CarrotUnitServlet {
	/* The menu of the home: id, English, traditional and simplified Chinese titles */
	static final String[][] MENU = {
		{"lighting", "Lighting", "\u71c8\u5149", "\u706f\u5149"},
		{"curtain", "Curtain", "\u7a97\u7c3e", "\u7a97\u5e18"},
		{"ac", "Air-Con", "\u51b7\u6c23", "\u7a7a\u8c03"},
		{"av", "AV", "\u5f71\u97f3", "\u5f71\u97f3"},
		{"scenario", "Scenes", "\u60c5\u666f", "\u60c5\u666f"},
		{"nextmenu", "More", "\u66f4\u591a", "\u66f4\u591a"},
		{"cctv", "CCTV", "\u9589\u8def\u96fb\u8996", "\u95ed\u8def\u7535\u89c6"},
		{"cctv_home", "Home Camera", "\u5bb6\u5c45\u76e3\u63a7", "\u5bb6\u5c45\u76d1\u63a7"},
		{"notice", "Notices", "\u901a\u544a", "\u901a\u544a"},
		{"caretaker", "Caretaker", "\u7ba1\u7406\u8655", "\u7ba1\u7406\u5904"},
		{"logo", "Carrot", "Carrot", "Carrot"},
		{"calllift", "Call Lift", "\u53ec\u559a\u96fb\u68af", "\u53ec\u5524\u7535\u68af"},
	};
	/* The ids the "nextmenu" entry opens */
	static final String[] SUBMENU = {"lighting", "notice", "caretaker"};

	static void install(CloudServer server) {
		server.servlet("CarrotUnitServlet", true)
				.action("getdbmodtime", CarrotUnitServlet::getdbmodtime)
				.action("download", CarrotUnitServlet::download)
				.action("gettoc", CarrotUnitServlet::gettoc);
	}

	// action=getdbmodtime
	static Object getdbmodtime(Call call) {
		return json("result", "success", "timestamp", call.server.home().modTime());
	}

	// action=download&filetype=zip (the app sends it as POST or GET)
	static Object download(Call call) throws Exception {
		if (!"zip".equals(call.param("filetype")))
			return json("result", "fail", "reason", "Unknown file type");
		return call.server.home().databaseZip();
	}

	// action=gettoc: the main menu, with the icon URLs on the file port
	static Object gettoc(Call call) {
		List<Object> main = new ArrayList<>();
		for (String[] item : MENU) {
			if (item[0].equals("nextmenu")) {
				List<Object> sub = new ArrayList<>();
				for (String id : SUBMENU)
					sub.add(entry(call.server, item(id), null));
				main.add(entry(call.server, item, sub));
			} else {
				main.add(entry(call.server, item, null));
			}
		}
		return json("mainmenu", main);
	}

	private static String[] item(String id) {
		for (String[] item : MENU)
			if (item[0].equals(id))
				return item;
		throw new IllegalArgumentException(id);
	}

	private static CloudServer.Json entry(CloudServer server, String[] item, List<Object> next) {
		String img = server.file("/icons/" + item[0] + ".png", () -> CloudServer.png(item[0]));
		if (next == null)
			return json("id", item[0], "img", img, "en", item[1], "zh-hant", item[2], "zh-hans", item[3]);
		return json("id", item[0], "img", img, "en", item[1], "zh-hant", item[2], "zh-hans", item[3], "nextmenu", next);
	}
}
