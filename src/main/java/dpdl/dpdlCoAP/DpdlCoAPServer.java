package dpdl.dpdlCoAP;

import it.unipr.netsec.mjcoap.coap.server.CoapResource;
import it.unipr.netsec.mjcoap.coap.server.CoapServer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.zoolu.util.ByteUtils;
import org.zoolu.util.LoggerLevel;
import org.zoolu.util.LoggerWriter;
import org.zoolu.util.SystemUtils;

/**
 * DPDL CoAP server implementation.<br>
 * The server is created and configured in its own thread, started by <i>start()</i>.
 */
public class DpdlCoAPServer implements Runnable {
	
	/**
	 * Thread main executor
	 */
	private Thread thread=null;
	
	/**
	 * Running mode
	 */
	private volatile boolean running=false;

	/**
	 * DPDL CoAP Server
	 */
	private CoapServer server=null;
	
	/**
	 * Whether the server has been started
	 */
	private volatile boolean started=false;
	
	/**
	 * Port
	 */
	private int port=5683;
	
	/**
	 * Maximum block size (in bytes)
	 */
	private int maxBlockSize=0;
		
	/**
	 * Log level
	 */
	private int logLevel=0;
	
	/**
	 * Writable mode
	 */
	private boolean writable=false;
	
	/**
	 * Pending resource
	 */
	private String[] pendingResource=null; // [name, format, value]
		
	
	/**
	 * Creates a new server.
	 * @param port port
	 * @param maxBlockSize max block size (in bytes, 0=not set)
	 * @param logLevel log level (1=INFO, 2=DEBUG, 3 or more=TRACE, otherwise unchanged)
	 * @param writable writable mode
	 * @param name resource name
     * @param contentFormat resource format (i.e. media type)
     * @param value resource value (hex string if it starts with "0x")
	 */
	public DpdlCoAPServer(int port, int maxBlockSize, int logLevel, boolean writable, String name, String contentFormat, String value) {
		this.port=port;
		this.maxBlockSize=maxBlockSize;
		this.logLevel=logLevel;
		this.writable=writable;
		// Kept until run() builds the server; the resource is registered there, never here.
		pendingResource = new String[] {name,contentFormat,value};
	}

	/**
	 * Starts the server thread.
	 * @return true if the thread was started
	 */
	public boolean start() {
		try {
			thread=new Thread(this);
			// Set before the thread starts so the loop in run() sees true on its first test.
			running=true;
			thread.start();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Stops this server.
	 */
	public void stop() {
		running=false;
		if (server!=null) server.halt();
		started=false;
		thread=null;
	}
	
	
	/**
	 * Whether the server is active.
	 * @return true if the server is active
	 */
	public boolean isRunning() {
		// Reports started, not running: it turns true only after setup and the two-second pause in
		// run(), and false again after stop().
		return started;
	}

	
	/**
	 * Sets a resource.
	 * @param name the resource name
	 * @param contentFormat the resource format (i.e. media type)
	 * @param value the resource value
	 * @return true in case of success
	 */
	public synchronized boolean setResource(String name, String contentFormat, String value) {
		try {
			// Unlike the constructor value, a value starting with "0x" is stored as its text bytes
			// here, not decoded from hex.
			int formatId=CoapResource.getContentFormatIdentifier(contentFormat);
			// Before run() has created the server this call throws, and the catch turns that into
			// false.
			server.setResource(name, formatId, value.getBytes());
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}


	/**
	 * Main body of the server thread.
	 */
	public void run() {
		// The body runs once: a successful pass clears running at its end, and a failed setup (port
		// taken) ends the thread too, leaving isRunning() false.
		while (running) {
			try {				
		
				Set resources=new HashSet();
				if (pendingResource!=null) {
					String name=pendingResource[0];
					int format=CoapResource.getContentFormatIdentifier(pendingResource[1]);
					String value=pendingResource[2];
					// Values without the "0x" prefix are encoded with the platform default
					// charset.
					byte[] byte_value=(value.startsWith("0x"))? ByteUtils.hexToBytes(value) : value.getBytes();
					resources.add(new CoapResource(name, format, byte_value));
					System.out.println("adding resource: "+name);
					pendingResource=null;
				}

				// log level
				if (logLevel==1) {
					SystemUtils.setDefaultLogger(new LoggerWriter(System.out,LoggerLevel.INFO));
				}
				else
				if (logLevel==2) {
					SystemUtils.setDefaultLogger(new LoggerWriter(System.out,LoggerLevel.DEBUG));
				}
				else
				if (logLevel>=3) {
					SystemUtils.setDefaultLogger(new LoggerWriter(System.out,LoggerLevel.TRACE));
				}

				// start the server
				server=new CoapServer(port);

				// writable
				if (writable) {
					server.setWriteMode(true);
				}					

				// max block size
				if (maxBlockSize>0) {
					server.setMaximumBlockSize(maxBlockSize);
				}					

				System.out.println("Dpdl CoAP server running on port: "+port);					
				System.out.println("mode: "+(writable? "writable" : "readonly"));					
				if (maxBlockSize>0) {
					System.out.println("max block size: "+maxBlockSize);					
				}	

				// add resources
				Iterator i=resources.iterator();
				while (i.hasNext()) {
					CoapResource t=(CoapResource)i.next();
					server.setResource(t.getName(),t.getFormat(),t.getValue());
				}					
					
				// isRunning() stays false for these two seconds after the resources are set, and
				// stays false when stop() came meanwhile.
				Thread.sleep(2000);
				started=running;			
				
				running=false;
				
			}
			catch (Exception e) {
				System.out.println("Dpdl CoAP server error: "+e);
				running=false;
			}
		}
	}

}
