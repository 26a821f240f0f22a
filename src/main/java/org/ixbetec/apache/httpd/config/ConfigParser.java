package org.ixbetec.apache.httpd.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.ixbetec.apache.httpd.service.DefaultFileSystem;
import org.ixbetec.apache.httpd.service.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses Apache configuration text into an ApacheConfig tree. Comment runs become Comment nodes,
 * Include lines are followed into new parsers, and Use lines are expanded through the shared
 * MacroHandler.
 */
public class ConfigParser {

	/** The logger */
	static Logger log = LoggerFactory.getLogger(ConfigParser.class);

	File file;
	
	/**
	 * Lines pushed back through unread() are returned by readLine() last-in first-out, before
	 * anything is read from the reader, and they do not advance lineNumber.
	 */
	Stack<String> pushback = new Stack<String>();

	BufferedReader reader; 

	/**
	 * After each readLine() from the reader, this holds the number of the last physical line
	 * consumed. readAhead starts at 0, so the first read stays at 1; every later read first adds
	 * 1.
	 */
	int lineNumber = 1;
	int readAhead = 0;

	StringBuffer comment = new StringBuffer();

	ApacheConfig root;

	FileSystem fileSystem = new DefaultFileSystem();

	/**
	 * Static, so every parser in the JVM shares it. A macro defined in one file is visible to Use
	 * lines in files parsed later, and it stays defined across parses.
	 */
	static final MacroHandler macroHandler = new MacroHandler();

	File serverRoot = null;
	
	/**
	 * Creates a new instance of ConfigParser
	 * 
	 * @param in The reader to get the configuration from
	 */
	public ConfigParser(Reader in) throws IOException, ParseException {
		this(in, null);
	}


	/**
	 * root is built with an empty File before this.file is assigned, so root never carries the
	 * given file. file may be null when called through the single-argument constructor.
	 */
	public ConfigParser(Reader reader, File file) throws IOException, ParseException {
		log.debug("Creating parser for direct reader...");

		this.file = new File("");
		this.reader = new BufferedReader(reader);

		root = new ApacheConfig(this.file);
		this.file = file;
	}


	/**
	 * Creates a new instance of ConfigParser
	 * 
	 * @param configFile The file to read the configuration from
	 */
	public ConfigParser(File configFile) throws IOException, ParseException {

		this(configFile, new DefaultFileSystem());
	}


	/**
	 * Creates a new instance of ConfigParser
	 * 
	 * @param configFile The file to read the configuration from
	 */
	public ConfigParser(File configFile, FileSystem fileSystem)
			throws IOException, ParseException {
		this.fileSystem = fileSystem;

		log.debug("Creating parser for '{}'", configFile.getCanonicalPath());

		file = configFile;
		reader = new BufferedReader(new InputStreamReader(fileSystem.openInputStream(configFile)));

		root = new ApacheConfig(configFile);

		// Computed through the same FileSystem that supplies the stream, so a substituted
		// FileSystem controls both.
		String md5 = fileSystem.md5(file); // Try to get the md5 hash of this complete file
		root.setMd5sum(md5);
	}
	
	/**
	 * Directives are added to the given parent instead of this parser's own root, and that parent
	 * is what gets returned.
	 */
	public ApacheConfig parseConfig(ApacheConfig parent) throws IOException,
	ParseException {
		root = parent;
		return parseConfig();
	}


	/**
	 * parses a series of Apache configuration directives from the current
	 * reader, until the end of the file is reached.
	 * 
	 * @return the parsed configuration
	 */
	public ApacheConfig parseConfig() throws IOException, ParseException {

		if (file == null)
			log.debug("Parsing configuration directly from reader (no file provided)");
		else
			log.debug("parsing file {}", file);
		String line = readLine();

		// Each pass folds one run of comment and blank lines into a Comment node, then handles at
		// most one directive line.
		while (line != null) {

			// Keep the last comment...
			comment = new StringBuffer();

			int start = lineNumber;

			// Blank lines before the first comment line are dropped. Blank lines after it are kept
			// inside the comment text.
			while (line != null && (isComment(line) || isEmpty(line))) {
				log.debug("processing comment line: " + line);

				// If the comment is empty, and we have not read any comment yet, we
				// skip it.
				if (comment.length() > 0 || !isEmpty(line)) {
					comment.append(line.trim() + "\n");
				}
				line = readLine();
			}

			// The comment is stored with < and > turned into XML entities.
			if (!comment.toString().trim().equals(""))
				root.add(new Comment(comment
						.toString().replaceAll("<", "&lt;")
						.replaceAll(">", "&gt;"), file, start, lineNumber));

			if (line != null) {
				if (isEmpty(line) || isComment(line)) {
					// ignore empty lines and comments...
				}

				else if (line.trim().startsWith("<")) {
					// readMacro is given this parser, so the macro body is read from the same line
					// stream.
					if (line.trim().startsWith("<Macro")) {
						Macro macro = macroHandler.readMacro(line, this);
						root.add(macro);
					} else {
						log.debug("Found start of container: {}", line);
						AbstractDirective d = parseContainerDirective(line);
						if (d != null)
							root.add(d);
					}
				} else if (line.trim().startsWith("Include")) {
					long startms = System.currentTimeMillis();
					includeFile(root, line);
					long end = System.currentTimeMillis();
					log.trace("Inclusion \"" + line + "\" took " + (end-startms) + " ms.");
				} else { // parse a line-directive
					log.debug("Handling line (parseDirective): " + line);
					AbstractDirective d = parseDirective(line);
					if(d.getName().equals("ServerRoot")) {
						this.serverRoot = new File(d.getArgs().get(0));
					}
					// The macro must already have been defined earlier in parse order. The name is
					// lowercased before lookup, and an unknown name throws ParseException.
					if (d.getName().equals("Use")) {
						log.debug("Need to handle macro expansion!");
						String name = d.getArgs().get(0).toLowerCase();
						log.debug("Macro name is '{}'", name);
						Macro macro = macroHandler.getMacro(name);
						if (macro == null)
							throw new ParseException("Undefined macro '"
									+ name + "'!");

						// Parameters are the Use arguments without the macro name. For example,
						// "Use VHost a.org 80" looks up "vhost" with params [a.org, 80].
						List<String> params = new ArrayList<String>(
								d.getArgs());
						params.remove(0);

						String expanded = macro.expand(params);
						log.debug("Expanded macro:\n{}", expanded);

						// The expansion is parsed by a fresh parser that shares this file, so its
						// includes resolve against the same base. Line numbers inside the
						// expansion restart at 1, which is why the location is set to the Use line
						// here.
						ConfigParser cp = new ConfigParser(new StringReader(
								expanded), this.file);
						ExpandedMacro cfg = new ExpandedMacro(cp
								.parseConfig());
						cfg.file = this.file;
						cfg.location = new Position(this.file, this.lineNumber);
						cfg.name = "ExpandedMacro";
						cfg.setMacro(macro.getName());
						cfg.getParameters().addAll(params);
						// args keep the macro name as the first entry; parameters do not.
						cfg.getArgs().addAll(d.getArgs());

						root.add(cfg);

					} else
						root.add(d);
				}
			}

			line = readLine();

		}

		reader.close();
		return root;
	}


	public void includeFile(ApacheConfig parent, String line)
			throws IOException, ParseException {
		log.debug("Processing file inclusion:  '{}', current file is: {}",
				line, file);

		// Relative paths resolve against the current file's directory. Once a ServerRoot line has
		// been parsed by this parser instance, they resolve against that instead. Nested parsers
		// start without a serverRoot.
		File base = null;
		if (file != null) // null for indirectly created config parsers
			base = file.getParentFile();
		
		if(serverRoot != null) {
			log.debug("'ServerRoot' setting found in local context, using this for relative file resolution...");
			base = this.serverRoot;
		}

		log.debug("   default base directory for resolving relative paths is '{}'", base);

		// The path is the second whitespace-separated word. A line with no argument throws
		// ArrayIndexOutOfBoundsException.
		String[] token = line.trim().split("\\s+");
		String fileName = token[1].trim();
		// Any number of leading and trailing double quotes are stripped.
		while (fileName.trim().startsWith("\""))
			fileName = fileName.trim().substring(1);
		while (fileName.trim().endsWith("\""))
			fileName = fileName.trim().substring(0, fileName.trim().length() - 1);
		File includeFile = new File(fileName);

		Include incl = new Include(line, file, lineNumber);

		// A path counts as absolute only when it begins with File.separator.
		if (!fileName.startsWith(File.separator)) {
			log.debug("Including file   " + fileName);
			log.debug("   relative to base=" + base);
			includeFile = new File(base + File.separator + fileName);
		}

		if (includeFile.getName().indexOf("*") < 0
				&& !includeFile.getName().endsWith("/")) {
			if (fileSystem.isDirectory(includeFile)) {
				log.debug("Including a directory: {}", includeFile.getAbsolutePath() );
				// Only plain files directly inside the directory are included; subdirectories are
				// not descended into. Order follows listFiles.
				for(File include : fileSystem.listFiles(includeFile)) {
					if(!fileSystem.isDirectory(include)) {
						log.debug("\tincluding {}", include.getAbsolutePath());
					
						ConfigParser parser = new ConfigParser(include, fileSystem);
						ApacheConfig d = parser.parseConfig();
						d.setFile(include);
						d.setIncludedBy(filePath() + ":"
								+ lineNumber);
						log.debug("{}", d.toPlainTxt());
						incl.add(d);
						root.add(incl);
					}
					else {
						log.debug("Not including directory {}", include);
					}
				}
			} else if (fileSystem.exists(includeFile) && fileSystem.canRead(includeFile)) {
				ConfigParser parser = new ConfigParser(includeFile, fileSystem);
				ApacheConfig d = parser.parseConfig();
				d.setFile(includeFile);
				d.setIncludedBy(filePath() + ":" + lineNumber);
				incl.add(d);
				root.add(incl);
			}
		} else {
			log.debug("Including all files matching " + includeFile.getAbsolutePath());

			// Only * is turned into a regex. Other characters keep their regex meaning, so
			// "*.conf" becomes ".*.conf", where the dot matches any character.
			String pattern = "";
			if (includeFile.getName().endsWith("/"))
				pattern = includeFile.getName() + ".*";
			else
				pattern = includeFile.getName().replaceAll("\\*", ".*");

			File dir = includeFile.getParentFile();
			if (dir != null) {
				log.debug("Listing patterns from " + dir);

				if (!fileSystem.exists(dir))
					throw new ParseException("Syntax error on line "
							+ lineNumber + " of file "
							+ filePath() + ": Include directory \""
							+ dir.getAbsolutePath() + "\" not found");

				for (File fl : fileSystem.listFiles(dir)) {
					log.debug("Checking include file: {}", fl);
					String f = fl.getName();
					if (!".".equals(f) && !"..".equals(f))
						if (f.matches(pattern)) {
							log.debug("Including file due to pattern match: file="
									+ f);
							File includedFile = new File(dir
									.getAbsolutePath()
									+ File.separator + f);
							// get MD5 hash of this file
							String md5 = fileSystem.md5(includedFile);
							ConfigParser parser = new ConfigParser(includedFile, fileSystem);
							ApacheConfig nestedConfig = parser.parseConfig();
							nestedConfig.setMd5sum(md5);
							nestedConfig.setFile(includedFile);
							nestedConfig.setIncludedBy(filePath()
									+ ":" + lineNumber);
							incl.add(nestedConfig);
						}
				}
				// The Include node is attached only when at least one file matched.
				if (!incl.getChildren().isEmpty())
					root.add(incl);
			}
			else
				log.warn("parent file of " + includeFile.getAbsolutePath() + " is null!");
		}
	}


	/**
	 * This method parses a single line-directive (non-container
	 * directives, such as "Options", as well as single-line 'container'
	 * directives such as "<Bound ...>" or the closing sequence, e.g.
	 * "</VirtualHost>").
	 * 
	 * For line-directives, this method just produces a LineDirective
	 * object that corresponds to the current line. For containers, this
	 * method may read further lines up and including the closing sequence
	 * of the corresponding container.
	 * 
	 * @param line
	 *            the next line to parse
	 * @return the parsed directive
	 * @throws IOException
	 *             in case of a read error
	 * @throws ParseException
	 *             in case of a syntax error
	 */
	public AbstractDirective parseDirective(String line) throws IOException,
	ParseException {

		if (line.trim().matches("^#\\w.*")) {
			log.trace("Found disabled directive: " + line);
		}

		// Opening tags, but not closing ones, make this call read further lines: through the macro
		// end, or through the container's closing tag.
		if (line.trim().startsWith("<") && !line.trim().startsWith("</")) {

			if (macroHandler.isMacroStart(line)) {
				log.debug("handling macro snippet...");
				return macroHandler.readMacro(line, this);
			}

			// Found the opening sequence of a container-directive!
			log.debug("parsing container: " + line);
			return parseContainerDirective(line);
		}

		log.debug("parsing line-directive: " + line);
		// Found a line directive!
		AbstractDirective d = createDirective(line);
		if (d != null) {
			// Affects only includes resolved after this line, and only in this parser instance.
			if ("serverroot".equalsIgnoreCase(d.getName())) {
				this.serverRoot = new File(d.getArgs().get(0));
				log.debug("Found 'ServerRoot' setting, changing parser path for relative file inclusions to {}", this.serverRoot);
			}

			return d;
		}

		boolean enabled = true;
		if (line.trim().matches("^#\\w.*")) {
			line = line.trim().substring(1);
			enabled = false;
		}

		d = new LineDirective(line, file, lineNumber);
		d.setEnabled(enabled);
		return d;
	}


	/**
	 * parses an apache-2 container-directive. **recursive** This means,
	 * this function calls itself to parse nested-container directives!
	 * 
	 * @return the parsed container-directive
	 * @throws IOException
	 * @throws ParseException
	 */
	public ContainerDirective parseContainerDirective(String line) throws IOException, ParseException {
		ContainerDirective parent = createContainer(line);
		// Built from the name as written in the opening tag. The closing line must start with this
		// exact-case text.
		String closingTag = "</" + parent.getName() + ">";
		boolean closed = false;

		log.debug("Found container directive: " + line);
		log.debug("   looking for closing tag: " + closingTag);

		String l = null;
		// Nested containers are parsed recursively through parseDirective and consume their own
		// closing tags, so this loop only sees the closing tag of this container.
		do {
			l = readLine();

			if (l != null && l.trim().startsWith(closingTag)) {
				closed = true;
			}

			// End of input before the closing tag is a ParseException that reports where the
			// container started.
			if (l == null && !closed) {
				throw new ParseException("File \""
						+ filePath()
						+ "\" ended before directive "
						+ parent.getName()
						+ " has been closed!\n"
						+ "  Start of directive "
						+ parent.getName()
						+ " is at line "
						+ parent.getLocation().getLine());
			}

			StringBuffer comment = new StringBuffer();
			int start = lineNumber;
			// Unlike at top level, comment lines here are kept untrimmed and leading blank lines
			// are kept too.
			while (l != null && (isComment(l) || isEmpty(l))) {
				log.debug("  processing comment line: " + l);
				comment.append(l + "\n");
				l = readLine();
			}

			if (!comment.toString().trim().equals(""))
				parent
				.add(new Comment(comment
						.toString().replaceAll("<", "&lt;")
						.replaceAll(">", "&gt;"), file, start,
						lineNumber));

			if (l != null && !l.trim().startsWith(closingTag)) {
				log.debug("Handling nested line " + l);

				if (l.trim().startsWith("Include")) {
					// Included content goes to the top-level root, not to this container.
					includeFile(root, l);
				} else {

					AbstractDirective ch = parseDirective(l);
					if (ch != null) {
						log.debug("   -> Adding directive " + ch.getName()
								+ ", class = " + ch.getClass().getName());
						parent.add(ch);
					}
				}
			}

		} while (l != null && !l.trim().startsWith(closingTag));

		log.debug("Found closing tag: " + l);

		if (l == null && !closed) {
			throw new ParseException("File \""
					+ filePath()
					+ "\" ended before directive \""
					+ parent.getRawLine()
					+ "\" has been closed!\n"
					+ "  Start of directive "
					+ parent.getName()
					+ " is at line "
					+ parent.getLocation().getLine());
		}

		return parent;
	}


	/** The absolute path of the file being parsed, or "" when reading text without a file. */
	String filePath() {
		return file == null ? "" : file.getAbsolutePath();
	}


	public void unread(String line) {
		pushback.push(line);
	}



	/**
	 * This method reads a line from the Configuration file. It also handles
	 * mult-line directives and concatenates them to single-lines (while
	 * stripping the \ at line-ends). This is done because, especially for
	 * rewrite directives, almost any Apache-line can be broken into multiple
	 * lines using the \character at the line-end. This approach can be fool-ed
	 * e.g. if a a sequence of comments are terminated by a \-character, but
	 * this seems to be a rare error...
	 * 
	 * @return the next line in the configuration file
	 * @throws IOException
	 */
	public String readLine() throws IOException {

		if (!pushback.isEmpty())
			return pushback.pop();

		String line = reader.readLine();
		// Charges the previous read's line only now, so lineNumber is the number of the line being
		// returned.
		lineNumber += readAhead;
		readAhead = 1;

		if (!isMultiline(line))
			return line;

		// The last backslash and everything after it are dropped. Continuation pieces are joined
		// without adding a space, so their indentation is kept: "a \" + "  b" gives "a   b".
		StringBuffer finalLine = new StringBuffer(removeMultilineChar(line));

		do {
			line = reader.readLine();
			// lineNumber ends on the last physical line of the joined line.
			lineNumber++;
			if (line != null)
				finalLine.append(removeMultilineChar(line));
		} while (line != null && isMultiline(line));

		return finalLine.toString();
	}


	public boolean isMultiline(String line) {
		return line != null && line.trim().endsWith("\\");
	}


	public String removeMultilineChar(String line) {
		int idx = line.lastIndexOf("\\");
		if (idx >= 0)
			return line.substring(0, idx);
		return line;
	}


	public boolean isEmpty(String line) {
		return line == null || line.trim().equals("");
	}


	public boolean isComment(String line) {
		if (line.trim().startsWith("#") || line.trim().equals("#"))
			return true;
		return false;
	}


	/**
	 * This method creates a new ContainerDirective object, according to the
	 * specified directive (e.g. from "<VirtualHost ...>" it will create a
	 * virutalhost-directive)
	 * 
	 * @return the new container directive
	 */
	public ContainerDirective createContainer(String line)
	throws ParseException {
		log.debug("Creating container-directive from start-line: " + line);

		line = line.trim();

		// The name runs from after "<" to the first space. "<Directory /var/www>" yields
		// "directory". A tag with no space keeps its ">" and falls through to the generic
		// ContainerDirective.
		int end = 1;

		while (end < line.length() && line.charAt(end) != ' ')
			end++;

		// Lowercased, so container-type selection ignores case.
		String name = line.substring(1, end).toLowerCase();

		if (name.equals("directory")) {
			return new Directory(line, file, this.lineNumber);
		}

		if (name.equals("ifmodule")) {
			return new IfModule(line, file, this.lineNumber);
		}

		if (name.equals("virtualhost")) {
			return new VirtualHost(line, file, this.lineNumber);
		}

		if (name.equals("proxy")) {
			return new Proxy(line, file, this.lineNumber);
		}

		// Files, DirectoryMatch and LocationMatch are all represented by FilesMatch.
		if (name.equals("filesmatch") || name.equals("files")
				|| name.equals("directorymatch") || name.equals("locationmatch")) {
			return new FilesMatch(line, file, this.lineNumber);
		}

		if (name.equals("macro")) {
			return new Macro(line, file, this.lineNumber);
		}

		return new ContainerDirective(line, file, this.lineNumber);
	}


	/**
	 * This method creates the correct kind of line-directive subclass
	 * (depending on the first word of the correspondig line), using the
	 * current source file and line number as position information.
	 * 
	 * @param line
	 *            the line
	 * @return the newly created LineDirective object
	 */
	public AbstractDirective createDirective(String line)
	throws ParseException {
		log.debug("Creating simple line-directive from: " + line);

		String param = line.trim();
		// The first word is split on single spaces and matched case-sensitively. Unmatched names
		// become a plain LineDirective.
		String[] args = param.split(" ");
		String name = args[0];

		if (name.equals("DocumentRoot"))
			return new DocumentRoot(line, file, lineNumber);

		if (name.equals("SecRule")) {
			log.trace("Creating SecRule directive[" + file + ":" + lineNumber + "] >" + line + "<");
			return new SecRule(line, file, lineNumber);
		}

		if (name.equals("SecAction"))
			return new SecAction(line, file, lineNumber);

		if (name.equals("RewriteRule"))
			return new RewriteRule(line, file, lineNumber);
		
		if (name.equals("SecArgumentSeparator"))
			return new SecArgumentSeparator(line, file, lineNumber);

		log.trace("Creating generic directive[" + file + ":" + lineNumber + "] >" + line + "<");
		return new LineDirective(line, file, lineNumber);
	}


	/**
	 * Parses a fixed set of ModSecurity rules from a string under a nominal file path and prints
	 * the Sec* directives as XML.
	 */
	public static void main(String[] args) {
		String configTxt = "SecRule \"REQUEST_METHOD\" \"@rx ^(?:GET|HEAD)$\" \"phase:2,chain,t:none,deny,log,auditlog,status:400,msg:'GET or HEAD requests with bodies',severity:2,id:960011,tag:PROTOCOL_VIOLATION/EVASION\"\n"
			+ "SecRule \"&REQUEST_HEADERS:Accept\" \"@eq 0\" \"phase:2,chain,skip:1,t:none,log,auditlog,msg:'Request Missing an Accept Header',severity:2,id:960015,tag:PROTOCOL_VIOLATION/MISSING_HEADER\"\n"
			+ "SecRule \"REQUEST_METHOD\" \"!@rx ^OPTIONS$\" \"phase:2,log,auditlog,pass,t:none\"\n"
			+ "SecRule \"&REQUEST_HEADERS:Content-Type\" \"@eq 0\" \"phase:2,pass,chain,t:none,log,auditlog,msg:'Request Containing Content, but Missing Content-Type header',id:960904,severity:4\"\n"
			+ "SecAction \"phase:2,auditlog,nolog,skipAfter:959009\"\n"
			+ "SecAction \"phase:2,auditlog,nolog,skipAfter:959007\"\n"
			+ "SecAction \"phase:2,auditlog,nolog,skipAfter:959904\"\n"
			+ "SecAction \"phase:2,auditlog,nolog,id:999501,skipAfter:959001\"\n"
			+ "SecAction \"phase:2,auditlog,nolog,skipAfter:959906\"\n"
			+ "SecRule \"REQUEST_FILENAME|ARGS|ARGS_NAMES|REQUEST_HEADERS|XML:/*|!REQUEST_HEADERS:Referer\" \"@pm jscript onsubmit copyparentfolder javascript meta onmove onkeydown onchange onkeyup activexobject expression onmouseup ecmascript onmouseover vbscript: <![cdata[ http: settimeout onabort shell: .innerhtml onmousedown onkeypress asfunction: onclick .fromcharcode background-image: .cookie ondragdrop onblur x-javascript mocha: onfocus javascript: getparentfolder lowsrc onresize @import alert onselect script onmouseout onmousemove background application .execscript livescript: getspecialfolder vbscript iframe .addimport onunload createtextrange onload <input\" \"phase:2,auditlog,t:none,t:urlDecodeUni,t:htmlEntityDecode,t:compressWhiteSpace,t:lowercase,nolog,skip:1\"\n"
			+ "SecAction \"phase:2,auditlog,nolog,skipAfter:959005\"\n";

		try {
			ConfigParser parser = new ConfigParser(
					new StringReader(configTxt), new File("/tmp/test.conf"));

			ApacheConfig config = parser.parseConfig();
			System.out.println("Rules: \n<ModSecurityRules>\n");
			for(AbstractDirective d : config.getChildren())
				if(d.getName().startsWith("Sec")) {
					System.out.println(d.toXML());
				}

			System.out.println("</ModSecurityRules>");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
