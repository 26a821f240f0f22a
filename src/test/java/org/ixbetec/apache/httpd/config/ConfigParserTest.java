/*
 * Tests ConfigParser on one text that mixes comments, quoted arguments, a line continuation,
 * nested containers, mod_security lines and a macro used twice. Each test parses that text, or a
 * variant, from a StringReader. It then checks one output: the flattened tree, reparsed plain
 * text, XML read back by a DOM parser, the search methods, macro expansion, the output of main, or
 * the messages of ParseException.
 */
package org.ixbetec.apache.httpd.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class ConfigParserTest {

	/**
	 * The comment inside Directory holds <, > and & to test escaping. "Options Indexes \"
	 * continues onto the next line. <Files> is expected to become a FilesMatch node. The two Use
	 * lines expand the macro Site with different values.
	 */
	static final String CONFIG = "# main server\n"
			+ "ServerRoot \"/etc/httpd\"\n"
			+ "DocumentRoot /var/www\n"
			+ "<Macro Site $name $port>\n"
			+ "<VirtualHost *:$port>\n"
			+ "    ServerName $name\n"
			+ "</VirtualHost>\n"
			+ "</Macro>\n"
			+ "<Directory \"/var/www\">\n"
			+ "    # rules for <dir> & co\n"
			+ "    Options Indexes \\\n"
			+ "        FollowSymLinks\n"
			+ "    <IfModule mod_rewrite.c>\n"
			+ "        RewriteRule ^/a$ /b [R,L]\n"
			+ "    </IfModule>\n"
			+ "</Directory>\n"
			+ "<Proxy balancer://app>\n"
			+ "    BalancerMember http://a\n"
			+ "</Proxy>\n"
			+ "<Files x.php>\n"
			+ "    SecRule ARGS \"@rx <script>\" \"id:1,msg:'a & b'\"\n"
			+ "    SecAction \"phase:1,pass\"\n"
			+ "</Files>\n"
			+ "SecArgumentSeparator ;\n"
			+ "Use Site a.org 80\n"
			+ "Use Site b.org 8080\n";

	static ApacheConfig parse(String text) throws Exception {
		return new ConfigParser(new StringReader(text)).parseConfig();
	}

	/**
	 * Flattens a tree depth first into "Class name args" strings, each node before its children,
	 * so that two trees can be compared as plain lists.
	 */
	static List<String> describe(ContainerDirective c) {
		List<String> all = new ArrayList<String>();
		for (AbstractDirective d : c.getChildren()) {
			all.add(d.getClass().getSimpleName() + " " + d.getName() + " " + d.getArgs());
			if (d instanceof ContainerDirective)
				all.addAll(describe((ContainerDirective) d));
		}
		return all;
	}

	@Test
	public void parsesContainersTypedDirectivesCommentsAndContinuations() throws Exception {
		List<String> d = describe(parse(CONFIG));
		// Containers keep the quotes around their arguments, while LineDirective drops them. The
		// Macro shows no children because its body is kept as text. Each ExpandedMacro has the
		// macro name as its first argument, and the VirtualHost below it already has $port
		// replaced.
		assertEquals("[Comment Comment [], LineDirective ServerRoot [/etc/httpd], DocumentRoot DocumentRoot [/var/www], "
				+ "Macro Site [$name, $port], Directory Directory [\"/var/www\"], Comment Comment [], "
				+ "LineDirective Options [Indexes, FollowSymLinks], IfModule IfModule [mod_rewrite.c], "
				+ "RewriteRule RewriteRule [^/a$, /b, [R,L]], Proxy Proxy [balancer://app], "
				+ "LineDirective BalancerMember [http://a], FilesMatch Files [x.php], "
				+ "SecRule SecRule [ARGS, @rx <script>, id:1,msg:'a & b'], SecAction SecAction [phase:1,pass], "
				+ "SecArgumentSeparator SecArgumentSeparator [;], "
				+ "ExpandedMacro ExpandedMacro [Site, a.org, 80], VirtualHost VirtualHost [*:80], LineDirective ServerName [a.org], "
				+ "ExpandedMacro ExpandedMacro [Site, b.org, 8080], VirtualHost VirtualHost [*:8080], "
				+ "LineDirective ServerName [b.org]]", d.toString());
	}

	@Test
	public void plainTextParsesAgainToTheSameTree() throws Exception {
		ApacheConfig config = parse(CONFIG);
		// The continuation comes back as one line. "Indexes " plus the eight leading spaces of the
		// next line gives the nine spaces in "Indexes         FollowSymLinks".
		String text = config.toPlainTxt();
		assertTrue(text, text.contains("\n<Directory \"/var/www\">\n    # rules for <dir> & co\n"
				+ "    Options Indexes         FollowSymLinks\n    <IfModule mod_rewrite.c>\n"
				+ "        RewriteRule ^/a$ /b [R,L]\n    </IfModule>\n</Directory>\n"));
		// Expansions print back as their Use lines, not as the directives they expand to.
		assertTrue(text, text.endsWith("\nUse Site a.org 80\nUse Site b.org 8080\n"));
		// Parsing the printed text again must give the same flattened list, so nothing is lost on
		// the way through plain text.
		assertEquals(describe(config), describe(parse(text)));
	}

	@Test
	public void xmlIsWellFormed() throws Exception {
		// Adds an If whose quoted expression holds && and a Directory whose path holds &. Both
		// must be escaped, or the DOM parser below rejects the text.
		String xml = parse(CONFIG + "<If \"%{HTTP_HOST} == 'a' && true\">\n</If>\n<Directory \"/srv/a&b\">\n</Directory>\n").toXML();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		assertEquals("ApacheConfig", root.getTagName());
		// The element text is the line after the name, exactly as written; the parser turns the
		// escaped <, & and quotes back into plain characters.
		assertEquals("ARGS \"@rx <script>\" \"id:1,msg:'a & b'\"",
				root.getElementsByTagName("SecRule").item(0).getTextContent());
		assertEquals("\"%{HTTP_HOST} == 'a' && true\"", root.getElementsByTagName("If").item(0).getTextContent());
		assertEquals("/srv/a&b", ((Element) root.getElementsByTagName("Directory").item(1)).getAttribute("path"));
	}

	@Test
	public void searchesByNameExpressionAndProvider() throws Exception {
		ApacheConfig config = parse(CONFIG);
		// A lowercase name still finds the single DocumentRoot child.
		assertEquals(1, config.getChildren("documentroot").size());
		List<Directive> names = config.findDirectiveByName("ServerName", true);
		assertEquals(2, names.size());
		assertTrue(names.get(0).isBelow(config.findDirectiveByName("ExpandedMacro", false).get(0)));
		// Depth counts parents: the root is 0, ExpandedMacro 1, VirtualHost 2, and ServerName 3.
		assertEquals(3, names.get(0).depth());
		// AbstractDirective.matches applies the expression to each argument, so the escaped
		// pattern matches the argument "^/a$" of the RewriteRule.
		assertEquals("RewriteRule", config.findDirectiveByName("\\^/a\\$", true).get(0).getName());
		// Three directives come from mod_security2: SecRule, SecAction and SecArgumentSeparator.
		// Only one comes from mod_proxy: the Proxy container.
		assertEquals(3, config.findDirectiveByProviderName("mod_security2", true).size());
		assertEquals(1, config.findDirectiveByProviderName("mod_proxy", true).size());
		// At the top level, only the Comment and ServerRoot have no class in PROVIDERS, so
		// getProviderName falls back to "unknown" for those two.
		assertEquals(2, config.findDirectiveByProviderName("unknown", false).size());
	}

	@Test
	public void macroDefinedOnceExpandsWithEachUsesValues() throws Exception {
		List<Directive> uses = parse(CONFIG).findDirectiveByName("ExpandedMacro", false);
		ExpandedMacro second = (ExpandedMacro) uses.get(1);
		assertEquals("Site", second.getMacro());
		// The parameters leave out the macro name, which args keeps first.
		assertEquals("[b.org, 8080]", second.getParameters().toString());
		assertEquals("[VirtualHost VirtualHost [*:8080], LineDirective ServerName [b.org]]", describe(second).toString());
		assertEquals("Use Site a.org 80", uses.get(0).toPlainTxt());
	}

	@Test
	public void mainPrintsTheRulesAsXml() throws Exception {
		// System.out is swapped for a buffer so the output of main can be read; the finally block
		// restores it even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ConfigParser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = buf.toString("UTF-8");
		// Text before the first <ModSecurityRules> is skipped; the rest must be one well-formed
		// XML document.
		String xml = text.substring(text.indexOf("<ModSecurityRules>"));
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		assertEquals(11, root.getElementsByTagName("*").getLength());
		assertEquals(6, root.getElementsByTagName("SecAction").getLength());
	}

	@Test
	public void errorsNameTheirCause() throws Exception {
		expectParseError("<Directory /x>\nOptions None\n", "line 1");
		// The message shows the name lowercased, as MacroHandler stores the keys it looks up.
		expectParseError("Use Nowhere 1\n", "Undefined macro 'nowhere'");
		expectParseError("<VirtualHost *>\n# no end\n", "ended before directive \"<VirtualHost *>\"");
		// Two is defined with two parameters but used with one value, so Macro.expand throws
		// before any text is replaced.
		expectParseError("<Macro Two $a $b>\nX $a $b\n</Macro>\nUse Two 1\n", "takes 2 values, but 1");
	}

	/**
	 * Fails if parsing succeeds; exceptions other than ParseException pass through and fail the
	 * test on their own.
	 */
	static void expectParseError(String text, String message) throws Exception {
		try {
			parse(text);
			fail("no ParseException for " + text);
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
