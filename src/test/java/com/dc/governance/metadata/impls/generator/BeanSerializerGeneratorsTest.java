/*
 * Generates the JSON serializers for a service's beans from the design root, then compiles, loads
 * and drives them. serializers builds the bean jar and the two serializer sources for system DSYS.
 * It compiles the sources against the jar and returns a loader over both. The tests then create
 * beans by class name and read and write their properties through DesignRoot's create, get and
 * set. D7 covers numbers, nested rows, number arrays and escaped strings; D26 covers char fields.
 */
package com.dc.governance.metadata.impls.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static com.dc.governance.metadata.DesignRoot.create;
import static com.dc.governance.metadata.DesignRoot.get;
import static com.dc.governance.metadata.DesignRoot.set;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dc.governance.metadata.DesignRoot;
import com.dc.governance.metadata.impls.manager.ServiceBeanCompileHelper;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;
import com.dcits.saturn.runtime.interfaces.metadata.runtime.IDeserialized;
import com.dcits.saturn.runtime.interfaces.metadata.runtime.ISerialized;
import com.dcits.saturn.runtime.interfaces.metadata.runtime.IServiceBean;

class BeanSerializerGeneratorsTest {

	/**
	 * Each class name is built from this package prefix plus the service name and a suffix.
	 */
	private static final String BEANS = "com.dcits.saturn.runtime.impl.metadata.runtime.";

	/**
	 * Generates the beans of a service of design/metadata/beans and the bean deserializer of its
	 * request and serializer of its response, compiles them and loads them.
	 */
	private static ClassLoader serializers(String service) throws Exception {
		// Each service gets its own output directory, so D7 and D26 share no sources or classes.
		File out = DesignRoot.out("seqjson" + service);
		DesignRoot.run(() -> {
			// The configuration root and destDir are set before the helper is fetched, so the
			// beans and sources are written under out.
			ESBConfig.setRoot(DesignRoot.DIR.getPath());
			ESBConfig.getConfig().setPoperValue("destDir", out.getPath());
			ServiceBeanCompileHelper beans = ServiceBeanCompileHelper.getHelper();
			beans.setFlag(true);
			beans.setType("Add");
			beans.createBeanByFile(service, "DSYS", out.getPath());
			// The first child of the structure, the request, goes to the generator held as reader.
			// The second, the response, goes to the one held as writer.
			IMetaNode struct = MetaStructManagerImpl.getInstance().getServiceSystemMetaStruct(service, "DSYS");
			SeqSDOBean2JsonGenerator reader = new SeqSDOBean2JsonGenerator(service, true);
			reader.init(struct.getChildren().get(0), null, null);
			reader.generator();
			SeqJson2SDOBeanGenerator writer = new SeqJson2SDOBeanGenerator(service, true);
			writer.init(struct.getChildren().get(1), null, null);
			writer.generator();
		});
		File jar = new File(out, service + "Bean.jar");
		File classes = new File(out, "serializers");
		// The generated sources refer to the bean classes, so they are compiled against the bean
		// jar made above.
		DesignRoot.javac(classes, List.of(jar), new File(out, "jar/src/" + service + "Deserialized.java"),
				new File(out, "jar/src/" + service + "Serialized.java"));
		return DesignRoot.loader(classes, jar);
	}

	@Test
	void theBeanDeserializerAndSerializerOfAServiceCompileAndCarryItsBeans() throws Exception {
		ClassLoader loader = serializers("D7");

		IDeserialized reader = (IDeserialized) create(loader, BEANS + "D7Deserialized");
		// The JSON escapes decode to Q "7" \ z. Numbers arrive boxed as Integer 3 and Double 1.5,
		// and the number array as a list of Integer.
		IServiceBean bean = reader.deserialized(
				("{\"DQty\": 3, \"DAmt\": 1.5, \"items\": [{\"DQty\": 1}, {\"DQty\": 2}], \"code\": [7, 8],"
						+ " \"DCustName\": \"Q \\\"7\\\" \\\\ z\", \"DDay\": \"2024-03-15\"}").getBytes("utf-8"));
		Object request = get(bean, "Request");
		assertEquals(3, get(request, "DQty"));
		assertEquals(1.5, get(request, "DAmt"));
		List<?> items = (List<?>) get(request, "items");
		assertEquals(2, items.size());
		assertEquals(2, get(items.get(1), "DQty"));
		assertEquals(List.of(7, 8), get(request, "code"));
		assertEquals("Q \"7\" \\ z", get(request, "DCustName"));
		assertEquals("2024-03-15", get(request, "DDay"));
		// The second message omits DAmt, which stays null. Its empty arrays, one written with a
		// space inside, become empty lists.
		request = get(reader.deserialized("{\"DQty\":4,\"items\":[],\"code\":[ ],\"DCustName\":\"b\",\"DDay\":\"d\"}"
				.getBytes("utf-8")), "Request");
		assertEquals(4, get(request, "DQty"));
		assertNull(get(request, "DAmt"));
		assertEquals(List.of(), get(request, "items"));
		assertEquals(List.of(), get(request, "code"));
		assertEquals("b", get(request, "DCustName"));

		Object response = create(loader, BEANS + "ResponseD7Bean");
		set(response, "errorcode", "0");
		set(response, "errormsg", "Q \"7\" \\ z");
		// Nested parts of the response are inner classes of the response bean, named with $.
		Object summary = create(loader, BEANS + "ResponseD7Bean$summary");
		set(summary, "DAmt", 2.5);
		set(summary, "DDay", "2024-03-15");
		set(response, "summary", summary);
		Object row = create(loader, BEANS + "ResponseD7Bean$rows");
		set(row, "DCustNo", "C001");
		set(row, "DQty", 1);
		List<Object> rows = new ArrayList<Object>();
		rows.add(row);
		set(response, "rows", rows);
		set(bean, "Response", response);
		ISerialized writer = (ISerialized) create(loader, BEANS + "D7Serialized");
		// Fields come out as errorcode, errormsg, summary, rows, with quotes and backslashes
		// escaped again. A space stands before the closing brace.
		assertEquals("{\"errorcode\":\"0\",\"errormsg\":\"Q \\\"7\\\" \\\\ z\",\"summary\":{\"DAmt\":2.5,\"DDay\":\"2024-03-15\"},\"rows\":[{\"DCustNo\":\"C001\",\"DQty\":1}] }",
				new String(writer.serialized(bean), "utf-8"));
	}

	@Test
	void aCharFieldTravelsAsAOneCharacterString() throws Exception {
		ClassLoader loader = serializers("D26");
		IServiceBean bean = ((IDeserialized) create(loader, BEANS + "D26Deserialized"))
				.deserialized("{\"DGrade\": \"A\", \"mark\": [\"C\", \"B\"]}".getBytes("utf-8"));
		Object request = get(bean, "Request");
		// A one-character JSON string fills a char field and reads back as Character A. An array
		// of such strings becomes a list of Character.
		assertEquals('A', get(request, "DGrade"));
		assertEquals(List.of('C', 'B'), get(request, "mark"));

		Object response = create(loader, BEANS + "ResponseD26Bean");
		set(response, "DGrade", 'A');
		set(response, "mark", List.of('C', 'B'));
		set(bean, "Response", response);
		// On the way out, each char is written as a one-character JSON string.
		assertEquals("{\"DGrade\":\"A\",\"mark\":[\"C\",\"B\"] }",
				new String(((ISerialized) create(loader, BEANS + "D26Serialized")).serialized(bean), "utf-8"));
	}
}
