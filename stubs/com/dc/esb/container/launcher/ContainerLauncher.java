package com.dc.esb.container.launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dcfs.impls.esb.ESBConfig;

/**
 * Stand-in for the bus node that hosts this module. It does the container's part and no more:
 * it sets the node's configuration and runs one message through the module as a node does.
 *
 * <pre>
 * ContainerLauncher &lt;installRoot&gt; &lt;in|out&gt; parse &lt;channel&gt; &lt;service&gt; &lt;message-file&gt;
 * ContainerLauncher &lt;installRoot&gt; &lt;in|out&gt; pack &lt;service&gt; &lt;system&gt; &lt;service-xml-file&gt;
 * </pre>
 */
public class ContainerLauncher {

	public static void main(String[] args) throws Exception {
		if (args.length != 6 || !("parse".equals(args[2]) || "pack".equals(args[2]))) {
			System.err.println("usage: ContainerLauncher <installRoot> <in|out> parse <channel> <service> <message-file>");
			System.err.println("       ContainerLauncher <installRoot> <in|out> pack <service> <system> <service-xml-file>");
			System.exit(2);
		}
		start(args[0], args[1]);
		byte[] input = Files.readAllBytes(Paths.get(args[5]));
		byte[] output = "parse".equals(args[2]) ? parse(args[3], args[4], input, new MessageContext())
				: pack(args[3], args[4], input, new MessageContext());
		System.out.write(output);
		System.out.println();
		System.out.flush();
	}

	/**
	 * Sets the install root, the node type (in = 1, out = 2) and the classpath that generated
	 * source is compiled against: every folder and jar of this JVM's classpath.
	 */
	public static void start(String installRoot, String nodeType) {
		ESBConfig.setRoot(new File(installRoot).getAbsolutePath());
		ESBConfig config = ESBConfig.getConfig();
		config.setPoperValue("node.type", "out".equals(nodeType) ? "2" : "1");
		StringBuilder classpath = new StringBuilder();
		StringBuilder jarNames = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry).getAbsoluteFile();
			if (file.isDirectory()) {
				classpath.append(file.getPath()).append(File.separator).append(';');
			} else if (file.isFile()) {
				String name = file.getName();
				classpath.append(file.getPath()).append(';');
				jarNames.append(name.substring(0, name.lastIndexOf('.'))).append(';');
			}
		}
		config.setPoperValue("metadata.compile.classpath", classpath.toString());
		config.setPoperValue("metadata.compile.jarnames", jarNames.toString());
	}

	/**
	 * A node of type in: the channel message becomes an SDO, which goes on to the other node as
	 * service XML.
	 */
	public static byte[] parse(String channelID, String serviceID, byte[] message, IBaseContext context) throws Exception {
		IServiceDataObject sdo = ParserManagerImpl.getInstance().getChannelParser(channelID, serviceID).parse(message, context);
		return PackerManagerImpl.getInstance().getServicePacker(serviceID).pack(sdo);
	}

	/**
	 * A node of type out: the service XML from the other node becomes an SDO, which is packed
	 * for the system.
	 */
	public static byte[] pack(String serviceID, String systemID, byte[] serviceXml, IBaseContext context) throws Exception {
		IServiceDataObject sdo = ParserManagerImpl.getInstance().getServiceParser(serviceID).parse(serviceXml, context);
		return PackerManagerImpl.getInstance().getServiceSystemPacker(serviceID, systemID).pack(sdo);
	}
}
