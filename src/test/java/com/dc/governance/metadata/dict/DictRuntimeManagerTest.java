/*
 * Checks dictionary mapping in three places: a parser generated for channel EC1 and service E1,
 * the runtime manager of BrDictFactoryImpl, and the one of DictFacotryImpl. Each test first calls
 * TestRoot.node("in"). Its class setup builds target/test-root and starts the node once, so every
 * factory reads the same dictionary files.
 */
package com.dc.governance.metadata.dict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.dict.DictFacotryImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.sg.interfaces.dict.IDictRuntimeManager;

/** Maps with metadata/dict/EChan_EHost.properties: 01=A, 02=B, default=Z; no EHost_EChan file. */
class DictRuntimeManagerTest {

	@Test
	void generatedParserMapsAFieldBetweenItsDictionaries() throws Exception {
		TestRoot.node("in");
		// The parser maps the code element 02 to B and stores it at /ecode.
		assertEquals("B", ParserManagerImpl.getInstance().getChannelParser("EC1", "E1")
				.parse("<root><body><name>tom</name><code>02</code></body></root>".getBytes(StandardCharsets.UTF_8),
						new MessageContext())
				.get("/ecode"));
	}

	@Test
	void unknownValuesTakeTheDefaultAndTheReverseIsBuiltFromTheOneFile() {
		TestRoot.node("in");
		IDictRuntimeManager manager = new BrDictFactoryImpl().getRuntimeManager();
		assertEquals("A", manager.map("EChan", "01", "EHost"));
		// 99 has no entry, so the default Z is returned.
		assertEquals("Z", manager.map("EChan", "99", "EHost"));
		// With no EHost_EChan file, the reverse comes from inverting EChan_EHost, so B goes back
		// to 02.
		assertEquals("02", manager.map("EHost", "B", "EChan"));
		// the reverse has no default entry: an unknown value passes unchanged
		assertEquals("Q", manager.map("EHost", "Q", "EChan"));
	}

	@Test
	void theContainerFactoryMapsWithTheSameFilesAndAMissingPairThrows() {
		TestRoot.node("in");
		IDictRuntimeManager manager = new DictFacotryImpl().getRuntimeManager();
		assertEquals("A", manager.map("EChan", "01", "EHost"));
		// ENone has no dictionary file for this pair, and this factory throws rather than passing
		// the value through.
		assertThrows(RuntimeException.class, () -> manager.map("EChan", "01", "ENone"));
	}
}
