// Stand-in for the vendor's home-automation cloud server: DeploymentServlet (which kind of deployment this is).
package cloud;

import static cloud.CloudServer.json;

final class DeploymentServlet {
	static void install(CloudServer server) {
		server.servlet("DeploymentServlet", true)
				.action("checkiscloud", call -> json("result", "success"));
	}
}
