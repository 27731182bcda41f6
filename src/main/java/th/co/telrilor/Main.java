/*
 * Runs a small HTTP server on the loopback interface at port 9009. Each request's path names a
 * service object, and that object's toString() becomes the response body. main binds the port and
 * hands each accepted connection to a cached thread pool. Each RequestHandler parses the request
 * line, looks the service up in servicesMapper or falls back to an HTML listing, writes one
 * response and closes the socket. The services share static state: servicesMapper,
 * currentProcessId shown by the listing, and isCloseServer, which CloseAgentServer sets so the
 * handler exits the JVM after replying.
 */
package th.co.telrilor;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main {

	final static String MEDIA_TYPE_TEXT_HTML = "text/html;charset=utf-8";
	final static String MEDIA_TYPE_APPLICATION_JSON = "application/json;charset=utf-8";
	
	/**
	 * Set only by CloseAgentServer.toString(). Each handler checks it after its response is
	 * written and its socket closed, so the closing request still gets a reply.
	 */
	static boolean isCloseServer = false;
	/**
	 * Empty until main has bound the port; then holds the runtime MXBean name, which the listing
	 * page prints.
	 */
	static String currentProcessId = ""; 
	static ExecutorService executorService = Executors.newCachedThreadPool();
	
	/**
	 * Keys are fully qualified class names, so a service's URL path is for example
	 * "/th.co.telrilor.Main$GetMachineInfo". LinkedHashMap keeps insertion order for the listing
	 * links.
	 */
	static final Map<String, Object> servicesMapper = new LinkedHashMap<>();
	static {
		servicesMapper.put(CloseAgentServer.class.getName(), new CloseAgentServer());
		servicesMapper.put(GetMachineInfo.class.getName(), new GetMachineInfo());
		servicesMapper.put(GetMACAddress.class.getName(), new GetMACAddress());
	}
	
	final static ServiceListingHTML serviceListing = new ServiceListingHTML(); 
	
	public static void main(String[] args) throws Exception {
		//
		// Create a ServerSocketChannel and bind it to a port.
		//
		ServerSocketChannel channel = ServerSocketChannel.open();
		ServerSocket socket = null;
		try {
			socket = channel.socket();
			// Binding the loopback address makes the server reachable only from the local machine.
			socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9009));
		} catch (Exception ex) {
			ex.printStackTrace();
			//
			// Try close the running server to release the port for start a new instance.
			//
			URL url = new URL("http://localhost:9009/" + CloseAgentServer.class.getName());
			// Opening the stream sends the request; if nothing answers on the port this throws and
			// main ends with the exception.
			InputStream connectedInputStream = url.openConnection().getInputStream();
			//
			// Force close to release the port.
			//
			connectedInputStream.close();
			if (socket != null) {
				socket.close();
			}
			//
			// Wait 3 seconds for the port to be released then we open a new ServerSocketChannel.
			//
			Thread.sleep(3000);
			channel = ServerSocketChannel.open();
			socket = channel.socket();
			socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9009));
		}

		// Set only after the bind succeeds; the listing page shows this name.
		currentProcessId = ManagementFactory.getRuntimeMXBean().getName();
		
		while (true) {

			//
			// Get next pending connection.
			//
			SocketChannel socketChannel = channel.accept();
			
			// Each connection runs on its own pooled thread, so a slow client does not hold up
			// accept().
			executorService.execute(new RequestHandler(socketChannel));

		} // End of While #1 loop

	} // End of main

	public static class RequestHandler implements Runnable {
		SocketChannel socketChannel;
		/**
		 * The request is read with a single read() into this buffer, so at most 10240 bytes are
		 * parsed; only the request line is used.
		 */
		ByteBuffer byteBuffer = ByteBuffer.allocate(10240);
		HttpResponse response;
		HttpRequest request;
		
		public RequestHandler(SocketChannel socketChannel) {
			this.socketChannel = socketChannel;
		}
		
		@Override
		public void run() {
			try {
				//
				// Read incoming HTTP Request.
				//
				this.socketChannel.read(this.byteBuffer);
				// flip sets the limit to the bytes actually read, so the String below covers only
				// received data.
				this.byteBuffer.flip();
				
				//
				// Parsed the String-Based HTTP Request to be the HttpRequest class.
				//
				this.request = new HttpRequest(new String(this.byteBuffer.array(), 0, this.byteBuffer.limit()));
				this.byteBuffer.clear();

				this.response = new HttpResponse();
				process(request, response);

				//
				// Transform String buffer to byte buffer.
				//
				ByteBuffer buffer = ByteBuffer.wrap(this.response.toString().getBytes("utf-8"));
				//
				// Write back to HTTP Client
				//
				this.socketChannel.write(buffer);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					this.socketChannel.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			//
			// Close server on demand by agent.
			//
			if (isCloseServer) {
				System.exit(0);
			}

		}
		
		public void process(HttpRequest request, HttpResponse response) {
			// Drop the leading "/" and any query string to get the service name.
			String path = request.getUrlPath().substring(1);
			
			int queryIndex = path.indexOf("?");
			queryIndex = queryIndex == -1 ? path.length() : queryIndex;
			String servicePath = path.substring(0, queryIndex);
			Object service = servicesMapper.get(servicePath);
			
			// Unknown or empty names, including the root "/", get the HTML listing.
			if (service == null) {
				service = serviceListing;
			}
			
			response.setContentType(getContentType(service));
			// Calling the service's toString() builds the body and also runs its side effects,
			// such as setting isCloseServer.
			response.setMessage(service.toString());
		}
		
		public String getContentType(Object service) {
			// The media type is chosen by class-name suffix: ServiceListingHTML gets text/html and
			// every other service gets JSON.
			if (service.getClass().getName().endsWith("HTML")) {
				return MEDIA_TYPE_TEXT_HTML;
			}
			
			return MEDIA_TYPE_APPLICATION_JSON;
		}
	}

	public static class HttpRequest {

		String urlPath;
		String requestMessage;
		
		public HttpRequest(String request) {
			this.requestMessage = request;
			
			Scanner scanner = new Scanner(request);
			int lineCount = 0;
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				switch (lineCount) {
				case 0:
					// GET /stop HTTP/1.1 (or GET /stop, with no version)
					int endIndex = line.lastIndexOf(" ") > line.indexOf(" ") ? line.lastIndexOf(" ") : line.length();
					this.urlPath = line.substring(line.indexOf(" ") + 1, endIndex);
					break;

				default:
					// Header lines and any body are ignored.
					break;
				}
				lineCount++;
			}
			scanner.close();
		}
		
		public String getUrlPath() {
			return this.urlPath;
		}
		
		@Override
		public String toString() {
			return this.requestMessage;
		}
	}
	
	public static class HttpResponse {
		String contentType = MEDIA_TYPE_APPLICATION_JSON;
		String message = "";
		
		public HttpResponse setContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}
		
		public HttpResponse setMessage(String message) {
			this.message = message;
			return this;
		}
		
		@Override
		public String toString() {
			StringBuilder bufferString = 
					new StringBuilder("HTTP/1.x 200 OK\r\n")
										.append("Connection: close\r\n")
										.append("Content-Type: ").append(this.contentType).append("\r\n")
										.append("Content-Length: ").append(this.message.getBytes(StandardCharsets.UTF_8).length).append("\r\n")
										.append("\r\n")
										.append(this.message);
			return bufferString.toString();
		}
	}
	
	public static class CloseAgentServer {
		@Override
		public String toString() {
			// Requesting this service is what shuts the server down; the body is Object's default
			// toString.
			isCloseServer = true;
			return super.toString();
		}
	}
	
	public static class ServiceListingHTML {
		@Override
		public String toString() {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("<!DOCTYPE html><html><body>");
			stringBuilder.append("Current Process ID: ").append(currentProcessId).append("<br>");
			for(Entry<String, Object> serviceEntry : servicesMapper.entrySet()) {
				// The link text and target are the class name, which equals the map key, so each
				// link resolves back to its own service.
				String serviceName = serviceEntry.getValue().getClass().getName();
				stringBuilder.append("<a href=\"/").append(serviceName).append("\">").append(serviceName).append("</a><br>");
			}
			stringBuilder.append("</body></html>");
			return stringBuilder.toString();
		}
	}
	
	public static class GetMachineInfo {
		@Override
		public String toString() {
			String machineName = "";
			String ipAddress = "";
			try {
				// On failure both values stay empty strings and the JSON is still returned.
				InetAddress ip = InetAddress.getLocalHost();
				machineName = ip.getHostName();
				ipAddress = ip.getHostAddress();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return new StringBuilder("{ \"clientMachineName\": \"").append(machineName)
					.append("\", \"clientIpAddress\": \"").append(ipAddress)
					.append("\", \"clientOsName\": \"").append(System.getProperty("os.name")).append("\" }").toString();
		}
	}
	
	public static class GetMACAddress {
		@Override
		public String toString() {
			StringBuilder mac = new StringBuilder();
			
			InetAddress ip;
			try {
				ip = InetAddress.getLocalHost();
				System.out.println("Current IP address : " + ip.getHostAddress());
				NetworkInterface network = NetworkInterface.getByInetAddress(ip);
				byte[] macAddress = network.getHardwareAddress();
				System.out.print("Current MAC address : ");
				for (int i = 0; i < macAddress.length; i++) { 
					// Each byte becomes two uppercase hex digits joined by '-', so bytes 0x0A,
					// 0x1B give "0A-1B". Negative bytes print as their unsigned value, for example
					// -1 gives "FF".
					mac.append(String.format("%02X%s", macAddress[i], (i < macAddress.length - 1) ? "-" : "")); 
				}
				System.out.println(mac.toString());
			} catch (Exception ex) {
				ex.printStackTrace(); 
			}
			
			// If an exception occurs, whatever was appended so far is returned, or an empty
			// address if nothing was.
			return new StringBuilder("{ \"clientMacAddress\": \"").append(mac.toString()).append("\" }").toString();
		}
	}

}
