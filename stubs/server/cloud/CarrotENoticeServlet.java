// Stand-in for the vendor's home-automation cloud server: CarrotENoticeServlet (the estate's e-notices, per language);
// the notices' previews and contents (PNG images, a PDF made here) are served on the plain HTTP port.
package cloud;

import static cloud.CloudServer.json;

import cloud.CloudServer.Call;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CarrotENoticeServlet {
	/** One notice in one language (zh-Hant, zh-Hans or en). */
	public record Notice(String lang, String title, String releasedate, String previewpath, String contentpath) {}

	/** The text of the works notice's three pages, one line a line. */
	public static final String[] WORKS_PAGES = {
			"Water supply works\nThe water stops on Monday from 9 to 12.",
			"Boiler room\nThe boiler room is closed on Tuesday.",
			"Questions\nAsk the caretaker about the boiler." };

	static void install(CloudServer server) {
		String lift = server.file("/notices/lift.png", () -> CloudServer.png("lift"));
		String liftPreview = server.file("/notices/lift-preview.png", () -> CloudServer.png("lift-preview"));
		String works = server.file("/notices/works.pdf", () -> pdf(WORKS_PAGES));
		String worksPreview = server.file("/notices/works-preview.png", () -> CloudServer.png("works-preview"));
		List<Notice> notices = server.notices();
		notices.add(new Notice("en", "Lift maintenance", "2024-06-03", liftPreview, lift));
		notices.add(new Notice("en", "Water and boiler works", "2024-05-27", worksPreview, works));
		notices.add(new Notice("zh-Hant", "電梯保養", "2024-06-03", liftPreview, lift));
		notices.add(new Notice("zh-Hant", "停水及鍋爐工程", "2024-05-27", worksPreview, works));
		notices.add(new Notice("zh-Hans", "电梯保养", "2024-06-03", liftPreview, lift));
		notices.add(new Notice("zh-Hans", "停水及锅炉工程", "2024-05-27", worksPreview, works));
		server.servlet("CarrotENoticeServlet", true)
				.action("getpage", CarrotENoticeServlet::getpage);
	}

	// action=getpage&count=<n>&lang=<zh-Hant|zh-Hans|en>: the first n notices of that language
	static Object getpage(Call call) {
		List<Map<String, Object>> page = new ArrayList<>();
		for (Notice n : call.server.notices()) {
			if (!n.lang().equals(call.param("lang")) || page.size() >= call.intParam("count", 10))
				continue;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("previewpath", n.previewpath());
			m.put("releasedate", n.releasedate());
			m.put("title", n.title());
			m.put("contentpath", n.contentpath());
			page.add(m);
		}
		return json("enotice", page);
	}

	/** A PDF with one page for each text, each line of it a line in Helvetica (ASCII, no parentheses). */
	static byte[] pdf(String... pages) {
		List<String> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.length; i++)
			kids.append(4 + 2 * i).append(" 0 R ");
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int i = 0; i < pages.length; i++) {
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * i) + " 0 R >>");
			String text = "BT /F1 18 Tf 30 TL 72 760 Td (" + pages[i].replace("\n", ") Tj T* (") + ") Tj ET";
			objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
		}
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
