// Stand-in for the outside chart rendering service that ChartHelper calls; the real one is not
// rebuilt here. GET /chart answers a plain PNG, one solid colour, of the width and height that chs
// asks for, and prints each request's chd data.
// Start: java stubs/ChartServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class ChartServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/chart", exchange -> {
			int width = 300, height = 200;
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
				if (kv[0].equals("chs")) {
					String[] size = value.split("x");
					width = Integer.parseInt(size[0]);
					height = Integer.parseInt(size[1]);
				} else if (kv[0].equals("chd")) {
					System.out.println("chd=" + value);
				}
			}
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0x20, 0x30, 0x50));
			g.fillRect(0, 0, width, height);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream os = exchange.getResponseBody()) {
				png.writeTo(os);
			}
		});
		server.start();
		System.out.println("chart stand-in on http://127.0.0.1:" + port + "/chart");
	}
}
