/*
 * Checks ConfParam on XML read from a file and from a string. Repeated elements come back as a
 * Vector under a dotted path, child elements as the alSubParam list, attributes through
 * getAttribte, and a parse failure as a nonzero code.
 */
package cn.alvarex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfParamTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An address book file in its declared encoding, flattened by ConfParam over MinML's callbacks. */
	@Test
	public void addressBookFile() throws Exception {
		// The bytes are written as GBK to match the declaration, so the Chinese text only survives
		// if the parser decodes as declared; &amp; checks entity decoding.
		String xml = "<?xml version=\"1.0\" encoding=\"GBK\"?>\n<addresslist>\n"
				+ " <address><id>1</id><name>张三</name><telephone>13800000000</telephone></address>\n"
				+ " <address><id>2</id><name>R&amp;D</name><telephone>139</telephone></address>\n"
				+ " <folder id=\"f1\" name=\"同事\"><name>同事</name></folder>\n</addresslist>\n";
		File f = tmp.newFile("address.xml");
		Files.write(f.toPath(), xml.getBytes("GBK"));
		ConfParam cf = new ConfParam();
		assertEquals(0, cf.Open(f.getPath()));
		Vector v = cf.GetParamVt("addresslist.address");
		assertEquals(2, v.size());
		Param second = (Param) v.get(1);
		// The three children are id, name and telephone in document order, so index 1 is name,
		// with the entity decoded to "R&D".
		assertEquals(3, second.alSubParam.size());
		assertEquals("R&D", ((Param) second.alSubParam.get(1)).ParamValue);
		// A path that matches several elements gives the value from the first one.
		assertEquals("张三", cf.GetParamString("addresslist.address.name"));
		Param folder = cf.GetParam("addresslist.folder");
		// The attribute and the child element share the name "name" but are read through separate
		// calls.
		assertEquals("同事", folder.getAttribte("name"));
		assertEquals("同事", cf.GetParamString("addresslist.folder.name"));
	}

	/** A broken document ends the parse through fatalError: Open gives 5, OpenString 1. */
	@Test
	public void brokenDocument() throws Exception {
		File f = tmp.newFile("bad.xml");
		Files.write(f.toPath(), "<addresslist><address></addresslist>".getBytes("UTF-8"));
		assertEquals(5, new ConfParam().Open(f.getPath()));
		assertEquals(1, new ConfParam().OpenString("<address><name>x</address>"));
		// The same content with matched tags gives 0, so the failures above come from the nesting
		// alone.
		assertEquals(0, new ConfParam().OpenString("<address><name>x</name></address>"));
	}
}
