package phone;

import android.content.Context;

import com.seltenix.xiyou.Startup;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.io.File;
import java.net.URL;

/**
 * Stand-in for the game's update server: serves the files of one folder over HTTP (with Range
 * requests) on 127.0.0.1, at the port that VERSION_URL in the app's assets 100/app names.
 */
public class UpdateServer {

	/** The port of VERSION_URL in the app's settings file. */
	public static int port(Context context) throws Exception {
		return new URL(Startup.getValueFromAppFile(context, "VERSION_URL")).getPort();
	}

	public static Server start(Context context, File folder) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port(context));
		server.addConnector(connector);
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.of(files).newResource(folder.toPath()));
		server.setHandler(files);
		server.start();
		return server;
	}
}
